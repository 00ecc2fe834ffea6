/*
 * Checked exception for HTTP client failures, with an optional underlying cause.
 */
package app.keys;

public class HttpClientException extends Exception {

	public HttpClientException(String message) {
		super(message);
	}

	public HttpClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
