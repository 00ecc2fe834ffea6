package app.keys;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * Adds a mutable active flag to a BLE device, which is false until set.
 */
public class FlaggedDevice extends Device {

    private boolean active;

    public FlaggedDevice(String name, String address) {
        super(name, address);
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
