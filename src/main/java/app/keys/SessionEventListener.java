package app.keys;

import com.assaabloy.mobilekeys.api.ble.SessionState;

public interface SessionEventListener {

    boolean handleMessage(BleDevice device, int message);

    void onSessionOpened(SessionState e);

    void onSessionEvent(BleDevice device, SessionState event);

    void onSessionClosed(BleDevice device, SessionState e);
}
