/*
 * Holds the status code and body that the HTTP client returns, and decides whether the code counts
 * as success.
 */
package app.keys;

import java.net.HttpURLConnection;

/**
 * Abstraction of the HTTP response.
 */
public class HttpResponse {

    private final int statusCode;
    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public boolean isSuccess() {
        return isSuccessCode(statusCode);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * False for both a null body and an empty string.
     */
    public boolean hasBody() {
        return body != null && !body.isEmpty();
    }

    /**
     * Only 200, 201, 202 and 204 count as success; other 2xx codes such as 206, and all 3xx codes,
     * return false.
     */
    public static boolean isSuccessCode(int statusCode) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:         return true;
            case HttpURLConnection.HTTP_CREATED:    return true;
            case HttpURLConnection.HTTP_ACCEPTED:   return true;
            case HttpURLConnection.HTTP_NO_CONTENT: return true;
            default:                                return false;
        }
    }
}
