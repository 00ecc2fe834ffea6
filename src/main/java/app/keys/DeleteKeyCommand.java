/*
 * Sends an HTTP DELETE to the endpoint URL built from the base URL, endpoint id and access token,
 * and reuses the parent handler's constructor state and callback wiring unchanged.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class DeleteKeyCommand extends SeosCommandHandler {

    public DeleteKeyCommand(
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
        // The body argument is null because the URL alone identifies the endpoint to delete.
        return httpClient.send(UrlBuilder.endpointUrl(getBaseUrl(), getEndpointId(), getAccessToken()), null, HttpClient.HttpMethod.DELETE);
    }

}
