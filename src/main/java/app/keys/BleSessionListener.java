/*
 * Callback contract that builds a LockSession for a device and receives connection, timeout and
 * session-state events.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ble.SessionState;

public interface BleSessionListener {

    LockSession createTransaction(FlaggedDevice device);

    void onConnected();
    void onDisconnected();
    void onTimeout(FlaggedDevice device);
    void onSessionStateChanged(SessionState state);
}
