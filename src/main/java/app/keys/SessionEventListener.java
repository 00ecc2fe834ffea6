/*
 * Receives per-device GATT session events: a connection with its remaining retries, state changes,
 * errors and closure.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ble.SessionState;

public interface SessionEventListener {

    boolean onGattConnected(BleDevice device, int retriesLeft);

    void onSessionStateChanged(SessionState e);

    void onSessionError(BleDevice device, SessionState event);

    void onSessionClosed(BleDevice device, SessionState e);
}
