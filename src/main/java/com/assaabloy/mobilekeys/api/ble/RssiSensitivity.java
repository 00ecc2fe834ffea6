package com.assaabloy.mobilekeys.api.ble;

/**
 * Used to decide the RSSI sensitivity for the Mobile Keys API.
 * <p>
 * RSSI sensitivities are used to define the range of a reader.
 * </p>
 */
public enum RssiSensitivity {

    /**
     * Used for a reader to have a shorter range
     */
    LOW(-6),

    /**
     * Used for a reader to have a medium range
     */
    NORMAL(0),

    /**
     * Used for a reader to have a longer range
     */
    HIGH(6);

    /**
     * A signed offset in the same units as RSSI; positive widens the range and negative narrows
     * it, per the constant docs.
     */
    private final int value;

    /**
     * Creates an instance of RSSI sensitivity with an int RSSI value
     * @param _value rssi value
     */
    RssiSensitivity(int _value) { value = _value; }

    /**
     * Gets the RSSI value that this RSSI sensitivity represents
     * @return RSSI value for the sensitivity
     */
    public final int value() {
        return value;
    }
}
