/*
 * Parses JSON with Gson into per-channel performance ratings and an RSSI compensation name. It
 * then answers whether an opening type or NFC may be used. A channel is treated as supported
 * unless its entry reads BLACKLISTED, so a missing key also counts as supported.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.google.gson.Gson;

import java.util.Map;

public class ThunderhoofStatistics {

    private final Map<String, String> performance;
    private final String rssiCompensation;

    public ThunderhoofStatistics(Map<String, String> performance, String rssiCompensation) {
        this.performance = performance;
        this.rssiCompensation = rssiCompensation;
    }

    public static ThunderhoofStatistics fromJson(String json) {
        return new Gson().fromJson(json, ThunderhoofStatistics.class);
    }

    public boolean supportsOpeningType(OpeningType type) {
        // The opening type is first translated to its server key; for example, PROXIMITY looks up
        // "BLE_TAP". An unmapped type throws IllegalArgumentException before any lookup.
        return isSupportedValue(performance.get(openingTypeToServerType(type)));
    }

    public boolean supportsNfc() {
        return isSupportedValue(performance.get("NFC"));
    }

    private boolean isSupportedValue(String value) {
        // Only the exact string "BLACKLISTED" disables a channel; null or any other value returns
        // true.
        if (value != null && value.equals("BLACKLISTED")) {
            return false;
        }
        return true;
    }

    private String openingTypeToServerType(OpeningType type) {
        switch (type) {
            case PROXIMITY:
                return "BLE_TAP";
            case MOTION:
                return "BLE_TG";
            case SEAMLESS:
                return "BLE_SEAMLESS";
            case APPLICATION_SPECIFIC:
                return "BLE_APP";

            default:
                throw new IllegalArgumentException("Unknown opening type: " + type);
        }
    }

    /** Falls back to {@link RssiSensitivity#NORMAL} if the value is missing or unknown. */
    public RssiSensitivity rssiCompensation() {
        try {
            // valueOf throws NullPointerException for a null name and IllegalArgumentException for
            // an unknown one, and the catch turns both into NORMAL.
            return RssiSensitivity.valueOf(rssiCompensation);
        } catch (Exception e) {
            return RssiSensitivity.NORMAL;
        }
    }
}
