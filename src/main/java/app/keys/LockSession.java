/*
 * Operations a session offers: readiness, device matching, outgoing and incoming byte fragments,
 * MTU, state clearing and disconnect.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ble.Device;

public interface LockSession {

    boolean isReady();

    boolean matchesDevice(Device device);

    void disconnect();

    boolean hasPendingData();

    byte[] takeNextFragment();

    void clearState();

    void receiveFragment(byte[] payload);

    void setMtu(int mtu);

}
