package com.assaabloy.mobilekeys.api.ble;

/**
 * This enum allows to determine the reader state. The range areas are defined by the RSSI levels
 * of the {@link RssiConfiguration}.
 *
 * - When within proximity range, reader state would be WITHIN_PROXIMITY_RANGE
 * - When within seamless range, reader state would be WITHIN_SEAMLESS_RANGE
 * - When within motion range, reader state would be WITHIN_MOTION_RANGE
 * - When within none of the above, the reader state would be OUT_OF_RANGE
 */
public enum ReaderState {
    /**
     * Indicates that the mobile device is within proximity range of a reader.
     */
    WITHIN_PROXIMITY_RANGE,

    /**
     * Indicates that the mobile device is within motion range.
     */
    WITHIN_MOTION_RANGE,

    /**
     * Indicates that the mobile device is within seamless range.
     */
    WITHIN_SEAMLESS_RANGE,

    /**
     * Indicates that the mobile device currently is not within range of this reader.
     */
    OUT_OF_RANGE
}
