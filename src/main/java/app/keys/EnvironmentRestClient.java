package app.keys;

import com.assaabloy.mobilekeys.api.tsm.Environment;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentRestClient extends RestClient {

    private static final Logger LOG = LoggerFactory.getLogger(EnvironmentRestClient.class);
    public static final String decodedEmpty;

    static {
        decodedEmpty = StringCipher.decodeText("", 'G', '\u0003');
    }

    public EnvironmentRestClient() {
        super(TransportEnvironment.ENVIRONMENTS);
    }

    public EnvironmentRestClient(Environment environment) {
        super(Collections.unmodifiableList(Collections.singletonList(environment)));
    }

    public EnvironmentRestClient(int connectTimeoutMs, int readTimeoutMs, int writeTimeoutMs) {
        super(connectTimeoutMs, readTimeoutMs, writeTimeoutMs, TransportEnvironment.ENVIRONMENTS, false);
    }
}
