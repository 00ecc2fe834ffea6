package app.keys;

/**
 * Callbacks a session uses to report connection, state changes, received data, sent data and
 * events.
 */
public interface SessionListener2 {

    void onConnected();
    void onStateChanged(int state);
    void onApduReceived(byte[] response);
    void onFragmentReceived(byte[] payload);
    void onDataSent(byte[] sessionNonce);
    void onEvent(MessageType type, long timestamp);


}
