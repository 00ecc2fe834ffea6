package com.assaabloy.mobilekeys.api.ble;

import java.util.Arrays;
import java.util.List;

/**
 * Enumeration of opening types that are available in the Mobile Keys API.
 */
public enum OpeningType {

    /**
     * The {@link #PROXIMITY} opening type is intended to open a reader using a short distance,
     * only opening readers that are very close to the mobile device (as determined by RSSI).
     */
    PROXIMITY((byte) 0b00000001),

    /**
     * The {@link #MOTION} opening type, with its own RSSI range.
     */
    MOTION((byte)         0b00000010),

    /**
     * The {@link #SEAMLESS} opening type is intended to open readers using a larger distance,
     * not requiring the user to interact with their phone.
     */
    SEAMLESS((byte)       0b00000100),

    /**
     * The {@link #APPLICATION_SPECIFIC} opening type is intended to be used for third party
     * integrations. It is always considered supported by a reader.
     */
    APPLICATION_SPECIFIC((byte)0b00001000);

    /**
     * Exactly one bit set per constant, so several types can be ORed into one support mask and
     * tested by AND.
     */
    private final byte supportedBitMask;

    /**
     * Creates an instance of OpeningType with bit mask representing the opening type
     * @param supportedFlag byte representing the opening type
     */
    OpeningType(byte supportedFlag) {
        supportedBitMask = supportedFlag;
    }

    /**
     * Byte representing bitmask for this opening type
     * @return the opening type bitmask
     */
    public final byte supportedBitMask(){
        return supportedBitMask;
    }

    /**
     * OpeningType available in the Mobile Keys API.
     * @return List of all values of this enum
     */
    public static List<OpeningType> allTypesAsList() {
       // The list is fixed-size; add or remove throws UnsupportedOperationException.
       return Arrays.asList(OpeningType.values());
    }
}
