package app.keys;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * Adds a mutable subscribed flag to a BLE device, which is false until set.
 */
public class FlaggedDevice extends Device {

    private boolean subscribed;

    public FlaggedDevice(String address, String name) {
        super(address, name);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
