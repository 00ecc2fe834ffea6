package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * The abstract key transaction.
 */
public abstract class AbstractKeyTransaction implements Task {

    /**
     * The client.
     */
    private final HttpClient client;

    /**
     * The callback.
     */
    private final MobileKeysCallback callback;

    /**
     * Instantiates a new abstract key transaction.
     *
     * @param client the client
     * @param callback the callback
     */
    public AbstractKeyTransaction(HttpClient client, MobileKeysCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public TaskResult execute() {
        try {
            HttpResponse httpResponse = sendRequest(client);
            // Each successful response that carries a body is parsed into the next request, so the
            // exchange keeps going until the server answers with an empty body or a failure
            // status.
            while (httpResponse.isSuccess() && httpResponse.hasBody()) {
                StringPair nextRequest =
                        processResponseBody(httpResponse.getBody());

                // The pair's url is passed first and its body second, which is the reverse of
                // the constructor order; swapping them changes what the server receives.
                httpResponse = client.send(
                        StringPair.extractUrl(nextRequest),
                        StringPair.extractBody(nextRequest),
                        HttpClient.HttpMethod.PUT);
            }

            // The loop can end on a failure status, so success is checked again here; onCompleted
            // runs only after the final response has succeeded.
            if (httpResponse.isSuccess()) {
                onCompleted();
                return new TransactionNotifier(callback);
            } else {
                // The error code is derived from the HTTP status, and the status and body are also
                // kept in the message so the failing response can be seen in the callback.
                return new TransactionNotifier(callback, new ApiException(
                        InternalErrorCode.fromStatusCode(httpResponse.getStatusCode()), "Request failed with status code "
                                + httpResponse.getStatusCode() + ", body: "
                                + httpResponse.getBody()));
            }

        } catch (HttpClientException e) {
            // Transport failures from sendRequest or client.send are all reported as
            // SERVER_COMMUNICATION_FAILED, whatever their cause.
            return new TransactionNotifier(callback,
                    new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));

        } catch (KeyTransactionException e) {
            // Parse failures keep the error code chosen by the subclass that threw them.
            return new TransactionNotifier(callback,
                    new ApiException(e.getErrorCode(), e));
        }
    }

    /**
     * Report progress.
     *
     * @param status the status
     */
    public void reportProgress(ProgressType status) {
        // Progress reaches only callbacks that also implement the progress interface; for a plain
        // callback this method does nothing.
        if (callback instanceof MobileKeysProgressCallback) {
            MobileKeysProgressCallback progressCallback =
                    (MobileKeysProgressCallback) callback;

            ProgressEvent pe = new ProgressEvent(status);
            progressCallback.handleMobileKeysTransactionProgress(pe);
        }
    }

    /**
     * Send request.
     * 
     * @param client the client
     * @return the http response
     * @throws HttpClientException the HTTP client exception
     */
    public abstract HttpResponse sendRequest(
            HttpClient client) throws HttpClientException;

    /**
     * Process response body.
     * 
     * @param body the body
     * @return the string pair
     * @throws KeyTransactionException the key transaction exception
     */
    public abstract StringPair
        processResponseBody(String body) throws KeyTransactionException;

    /**
     * On completed.
     */
    public abstract void onCompleted();

    /**
     * The Exception KeyTransactionException.
     */
    public static class KeyTransactionException extends Exception {

        /**
         * The error code.
         */
        private final InternalErrorCode errorCode;

        /**
         * Instantiates a new custom transaction exception.
         *
         * @param reason the reason
         * @param errorCode the error code
         */
        public KeyTransactionException(String reason, InternalErrorCode errorCode) {
            super(reason);
            this.errorCode = errorCode;
        }

        /**
         * Gets the error code.
         *
         * @return the error code
         */
        public InternalErrorCode getErrorCode() {
            return errorCode;
        }
    }

    /**
     * The Class StringPair.
     */
    public static class StringPair {

        /**
         * The body.
         */
        private final String body;

        /**
         * The url.
         */
        private final String url;

        /**
         * Instantiates a new string-string holder.
         *
         * @param body the body
         * @param url the url
         */
        public StringPair(String body, String url) {
            this.body = body;
            this.url = url;
        }

        /**
         * Gets the body.
         *
         * @return the body
         */
        public String getBody() {
            return body;
        }

        /**
         * Gets the url.
         *
         * @return the url
         */
        public String getUrl() {
            return url;
        }

        /**
         * Static accessors that read the fields directly; a null pair throws NullPointerException.
         */
        public static String extractUrl (StringPair pairs) {
            return pairs.url;
        }

        public static String extractBody (StringPair pairs) {
            return pairs.body;
        }

    }
}
