package app.keys;

/**
 * URL builder class.
 */
public class UrlBuilder {
    /**
     * Holds static helpers only and is not meant to be instantiated.
     */
    private UrlBuilder() {
    }

    /**
     * Returns API endpoint for retrieving the properties of an endpoint.
     */
    public static String propertiesUrl(String baseUrl, String endpointId, String accessToken) {
        // baseUrl must end with "/", as the environment URLs do; no separator is added. Arguments
        // are not URL-encoded.
        return String.format("%sv1/endpoint/%s/properties?accessToken=%s", baseUrl, endpointId, accessToken);
    }

    /**
     * Returns API endpoint for sending commands to an endpoint.
     */
    public static String commandUrl(String baseUrl, String endpointId, String accessToken) {
        return String.format("%sv1/endpoint/%s/command?accessToken=%s", baseUrl, endpointId, accessToken);
    }

    /**
     * Returns API endpoint for sending commands to an endpoint, with an optional path suffix.
     */
    public static String commandWithSuffixUrl(String baseUrl, String endpointId, String suffix, String accessToken) {
        // A null suffix drops the path segment: suffix "x" gives ".../command/x?accessToken=..."
        // and null gives ".../command?accessToken=...".
        String suff = suffix != null ? "/" + suffix : "";
        return String.format("%sv1/endpoint/%s/command%s?accessToken=%s", baseUrl, endpointId, suff, accessToken);
    }

    /**
     * Returns API endpoint for retrieving the setup command.
     */
    public static String setupUrl(String baseUrl, String invitationId) {
        // The only URL here with no access token.
        return String.format("%sv1/invitation/%s/setup", baseUrl, invitationId);
    }

    /**
     * Returns API endpoint for sending commands to the setup session, with an optional path suffix.
     */
    public static String setupCommandUrl(String baseUrl, String invitationId, String suffix, String accessToken) {
        // Same suffix rule as commandWithSuffixUrl: null adds nothing, otherwise "/" plus the
        // suffix.
        String suff = suffix != null ? "/" + suffix : "";
        return String.format("%sv1/invitation/%s/setup/command%s?accessToken=%s", baseUrl, invitationId, suff, accessToken);
    }

    /**
     * Returns API endpoint for retrieving endpoint info from Transport.
     */
    public static String endpointUrl(String baseUrl, String endpointId, String accessToken) {
        return String.format("%sv1/endpoint/%s?accessToken=%s", baseUrl, endpointId, accessToken);
    }

    /**
     * Returns API endpoint for retrieving the endpoints from Transport.
     */
    public static String endpointsUrl(String baseUrl, String accessToken) {
        // No endpoint id, so this lists every endpoint.
        return String.format("%sv1/endpoint?accessToken=%s", baseUrl, accessToken);
    }
}
