package app.keys;

/**
 * Abstraction of the HTTP client.
 */
public interface HttpClient {

    /**
     * The same as send but with the given content type.
     */
    HttpResponse execute(final String endpoint, final String contentType, final String body, final HttpMethod method) throws HttpClientException;

    HttpResponse send(final String endpoint, final String body, final HttpMethod method) throws HttpClientException;

    HttpResponse fetch(final String endpoint, final HttpMethod method) throws HttpClientException;

    enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE;

        public static HttpMethod fromName(String s) {
            // Throws IllegalArgumentException for any name that is not exact and uppercase.
            return Enum.valueOf(HttpMethod.class, s);
        }
    }
}
