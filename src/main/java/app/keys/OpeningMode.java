package app.keys;

import com.assaabloy.mobilekeys.api.ble.OpeningType;

public enum OpeningMode {

    /**
     * NFC Opening mode.
     */
    NFC(null),

    /**
     * BLE Opening mode with opening type {@link OpeningType#PROXIMITY}.
     */
    BLE_TAP(OpeningType.PROXIMITY),

    /**
     * BLE Opening mode with opening type {@link OpeningType#MOTION}.
     */
    BLE_TG(OpeningType.MOTION),

    /**
     * BLE Opening mode with opening type {@link OpeningType#SEAMLESS}.
     */
    BLE_SEAMLESS(OpeningType.SEAMLESS),

    /**
     * BLE Opening mode with opening type
     * {@link OpeningType#APPLICATION_SPECIFIC}.
     */
    BLE_APP(OpeningType.APPLICATION_SPECIFIC);

    public static OpeningMode fromName(String name) {
        // Throws IllegalArgumentException for an unknown name and NullPointerException for null.
        return OpeningMode.valueOf(OpeningMode.class, name);
    }

    private final OpeningType openingType;

    private OpeningMode(OpeningType openingType) {
        this.openingType = openingType;
    }

    /**
     * NFC matches a null opening type. A type with no matching mode throws, and if that type is
     * null, openingType.name() throws NullPointerException instead.
     */
    public static OpeningMode fromOpeningType(OpeningType openingType) {
        for (OpeningMode om : values()) {
            if (openingType == om.openingType) {
                return om;
            }
        }
        throw new EnumConstantNotPresentException(OpeningMode.class, openingType.name());
    }
}
