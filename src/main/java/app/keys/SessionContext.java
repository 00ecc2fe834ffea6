/*
 * Gathers the four objects a server task reads into one holder. SetupExecutor takes the chip info
 * and configuration from it to build its properties, and the session manager to run setup APDUs.
 * The references are final and returned as given, so every task sharing a context works on the
 * same objects.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;

/**
 * What a server task needs about the endpoint: its chip info, the stored settings, the API
 * configuration and the session manager of the secure element.
 */
public class SessionContext {

    private final EndpointInfo seosInfo;
    private final ReaderSettings storage;
    private final ApiConfiguration config;
    private final SeosSessionManager sessionManager;

    public SessionContext(EndpointInfo seosInfo, ReaderSettings storage, ApiConfiguration config, SeosSessionManager sessionManager) {
        this.seosInfo = seosInfo;
        this.storage = storage;
        this.config = config;
        this.sessionManager = sessionManager;
    }

    public EndpointInfo getSeosInfo() {
        return seosInfo;
    }

    public ReaderSettings getStorage() {
        return storage;
    }

    public ApiConfiguration getConfig() {
        return config;
    }

    public SeosSessionManager getSessionManager() {
        return sessionManager;
    }
}
