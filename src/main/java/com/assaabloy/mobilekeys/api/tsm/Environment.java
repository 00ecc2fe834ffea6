package com.assaabloy.mobilekeys.api.tsm;

import com.assaabloy.mobilekeys.common.tools.StringUtils;

import okhttp3.HttpUrl;

/**
 * This is a user-definable data object.
 */
public class Environment {
    public static final Environment PROD;
    public static final Environment INTEGRATION;
    public static final Environment NONE;

    // Code given to environments created through the public constructor
    public static final int CUSTOM_ENVIRONMENT_CODE = 4;

    static {
        PROD = new Environment("https://transport.service.example/TransportService/",
                "Prod", 0, "sha256/zSOOD+y9x/AzKvPSUn3sY/0jaNAKkBmGmIoPLeUbsRQ=");
        INTEGRATION = new Environment("https://staging-transport.service.example/TransportService/",
                "Staging", 5, "sha256/zSOOD+y9x/AzKvPSUn3sY/0jaNAKkBmGmIoPLeUbsRQ=");

        // Placeholder environment. "N/A" is not a valid URL, so url() and host() on it throw
        // NullPointerException.
        NONE = new Environment("N/A", "N/A", -1, "N/A");
    }

    private final HttpUrl url;

    private final int code;
    private final String displayName;
    private final String publicKey;

    /**
     * Constructor for generating an environment instance from the given backend URL and short
     * public key {@link Environment#publicKey}.
     * @param urlString the desired backend URL. Must not be {@code null} or empty.
     * @param displayName the display name. May be {@code null}.
     * @param publicKey the short public key. Must not be {@code null} and contain the prefix
     *                  "sha256/..." or "sha1/..."; see the static {@code CertificatePinner} in
     *                  OKHTTP's API.
     */
    public Environment(String urlString, String displayName, String publicKey) {
        // The delegate runs first, so HttpUrl.parse sees the input before validation. A non-empty
        // string that does not parse leaves url null, and url() and host() then fail later.
        this(urlString, displayName, CUSTOM_ENVIRONMENT_CODE, publicKey);

        if (StringUtils.isEmpty(urlString)) {
            throw new IllegalArgumentException("URL is malformed");
        }
        if (StringUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException("Public key cannot be null or empty");
        }
        // Pins use OkHttp CertificatePinner form: a hash algorithm prefix followed by base64.
        if (!publicKey.startsWith("sha256/") && !publicKey.startsWith("sha1/")) {
            throw new IllegalArgumentException("pins must start with 'sha256/' or 'sha1/' (see OKHttp's CertificatePinner): " + publicKey);
        }
    }

    /**
     * No validation happens here. Subclasses and the built-ins must pass a URL that parses and a
     * pin in the right form.
     */
    protected Environment(String urlString, String displayName, int code, String publicKey) {
        this.url = HttpUrl.parse(urlString);
        this.displayName = displayName;
        this.code = code;
        this.publicKey = publicKey;
    }

    /**
     * Gets the backend URL.
     */
    public String url() {
        // HttpUrl normalises the URL, so the result may differ from the string passed in.
        return url.toString();
    }

    /**
     * Gets the display name.
     */
    public String displayName() {
        return displayName;
    }

    /**
     * Gets the short public key {@link Environment#publicKey}.
     */
    public String publicKey() {
        return publicKey;
    }

    /**
     * Gets the environment code.
     */
    public int code() {
        return code;
    }

    /**
     * Gets the host name part of the URL.
     */
    public String host() {
        return url.host();
    }
}
