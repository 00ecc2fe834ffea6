package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

/**
 * Status regarding opening
 */
public class OpeningResult {

    private final OpeningStatus openingStatus;
    private final byte[] statusPayload;
    private final OpeningType openingType;


    /**
     * Creates an opening result
     *
     * @param openingStatus The opening status
     * @param openingType   The opening type
     */
    public OpeningResult(final OpeningStatus openingStatus,
                         final OpeningType openingType) {
        this.openingType = openingType;
        this.openingStatus = openingStatus;
        // This constructor leaves the payload null, while the other turns null into an empty
        // array. getStatusPayload callers must allow for null.
        this.statusPayload = null;
    }

    /**
     * Creates an opening result with status payload
     *
     * @param openingStatus  The opening status
     * @param statusPayload  The status payload
     * @param openingType    The opening type
     */
    public OpeningResult(final OpeningStatus openingStatus,
                         final byte[] statusPayload,
                         final OpeningType openingType) {
        this.openingType = openingType;
        this.openingStatus = openingStatus;
        this.statusPayload = statusPayload != null ? statusPayload : new byte[0];
    }

    /**
     * @return Gets the opening status
     */
    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    /**
     * @return Gets the status payload
     */
    public byte[] getStatusPayload() {
        // The array is stored and returned without copying, so writes through either reference are
        // shared.
        return statusPayload;
    }

    /**
     * @return Gets the opening type
     */
    public OpeningType getOpeningType() {
        return openingType;
    }

    @Override
    public String toString() {
        return "OpeningResult{" +
                "openingStatus=" + openingStatus +
                ", statusPayload=" + HexUtils.toHex(statusPayload) +
                ", openingType=" + openingType +
                '}';
    }
}
