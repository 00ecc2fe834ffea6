package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class DeleteKeyCommand extends SeosCommandHandler {

    public DeleteKeyCommand(
        String appId,
        String deviceId,
        ReaderSettings readerSettings,
        HttpClient httpClient,
        SeosSessionManager seosSessionManager,
        MobileKeysCallback callback,
        CardEventListener cardEventListener
    ) {
        super(appId, deviceId, readerSettings, httpClient, seosSessionManager, callback, cardEventListener);
    }

    @Override
    public HttpResponse sendRequest(HttpClient httpClient) throws MobileKeysException2 {
        return httpClient.send(UrlBuilder.endpointUrl(getAppId(), getDeviceId(), getStorageKey()), null, HttpClient.HttpMethod.DELETE);
    }

}
