package com.assaabloy.mobilekeys.api.ble;

/**
 * OpeningTrigger that adds a seamless opening behavior for readers that support
 * {@link OpeningType#SEAMLESS}. Readers that support {@link OpeningType#PROXIMITY} and are
 * in proximity range are not considered in seamless range by this trigger.
 */
@SuppressWarnings("WeakerAccess")
public class SeamlessOpeningTrigger extends RangeBasedOpeningTrigger {

    /**
     * Timeout in milliseconds passed to RangeBasedOpeningTrigger, longer than the tap trigger's
     * 2000.
     */
    private static final int TIMEOUT = 10000;

    public SeamlessOpeningTrigger() {
        super(TIMEOUT, OpeningType.SEAMLESS, true);
    }

    @Override
    boolean isInRange(Reader r) {
        // Proximity takes precedence, so a reader that the tap trigger can handle is never also
        // opened seamlessly.
        if (isInProximityRange(r)) {
            return false;
        } else if (r.isInSeamlessRange()) {
            return true;
        }
        return false;
    }

    @Override
    void readerOutOfRange() {
        // Intentionally empty
    }

    private boolean isInProximityRange(Reader r) {
        if (r.supportsOpeningType(OpeningType.PROXIMITY) && r.isInProximityRange()) {
            return true;
        }
        return false;
    }

}
