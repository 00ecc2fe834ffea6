/*
 * A SeosCommandHandler whose request is a GET of the command URL, built from the base URL,
 * endpoint id and access token. All other handling comes from the superclass.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

/**
 * Fetches the pending server commands of the endpoint and runs them until none is left.
 */
public class EndpointUpdateTask extends SeosCommandHandler {

    public EndpointUpdateTask(
        String baseUrl,
        String endpointId,
        ReaderSettings readerSettings,
        HttpClient httpClient,
        SeosSessionManager seosSessionManager,
        MobileKeysCallback callback,
        CardEventListener cardEventListener
    ) {
        super(baseUrl, endpointId, readerSettings, httpClient, seosSessionManager, callback, cardEventListener);
    }

    @Override
    public HttpResponse sendRequest(HttpClient httpClient) throws HttpClientException {
        // All request input goes into the URL built here; the GET sends no body.
        return httpClient.fetch(UrlBuilder.commandUrl(getBaseUrl(), getEndpointId(), getAccessToken()), HttpClient.HttpMethod.GET);
    }

}
