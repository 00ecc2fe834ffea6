package app.keys;

/**
 * Receives a response payload together with its status values.
 */
public interface ResponseHandler {
    /**
     * sw and sk are boxed, so either may be null.
     */
    void onResponse(byte[] response, Short sw, Byte sk);
}
