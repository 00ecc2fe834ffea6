/*
 * Callbacks for a lock session: connection, status word changes, fragments received and sent, the
 * final response, and expired timers.
 */
package app.keys;

/**
 * Callbacks a session uses to report connection, state changes, received data, sent data and
 * expired timers.
 */
public interface LockSessionListener {

    void onConnected();
    void onStateChanged(int statusWord);
    void onEndOfTransaction(byte[] response);
    void onFragmentReceived(byte[] payload);
    void onDataSent(byte[] fragment);
    void onTimerExpired(MessageType type, long timestamp);


}
