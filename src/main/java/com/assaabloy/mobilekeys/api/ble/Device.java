/*
 * Holds a device's fixed address and a name that only this package and subclasses can change,
 * through the protected setName.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * A Bluetooth device known by its address; the advertised name may change.
 */
public class Device {

    private final String address;
    private String name;

    public Device(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String address() {
        return address;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }
}
