package com.assaabloy.mobilekeys.api.ble;

/**
 * RSSI thresholds per opening type.
 */
public class RssiConfiguration {

    /**
     * Each threshold is compared inclusively against the filtered rssi by Reader, e.g. rssi -60
     * with threshold -60 counts as in range.
     */
    private final int proximity;
    private final int motion;
    private final int seamless;
    private final int applicationSpecific;

    /**
     * RSSI configuration constructor
     * @param proximity proximity rssi range
     * @param motion motion rssi range
     * @param seamless seamless rssi range
     * @param applicationSpecific applicationSpecific rssi range
     */
    public RssiConfiguration(int proximity, int motion, int seamless, int applicationSpecific) {
        // Values are stored as given; no order between the four thresholds is checked.
        this.proximity = proximity;
        this.motion = motion;
        this.seamless = seamless;
        this.applicationSpecific = applicationSpecific;
    }

    /**
     * RSSI threshold to use when using {@link OpeningType#PROXIMITY}
     * @return rssi value for the opening type
     */
    public int proximity() {
        return proximity;
    }

    /**
     * RSSI threshold to use when using {@link OpeningType#MOTION}
     * @return rssi value for the opening type
     */
    public int motion() {
        return motion;
    }

    /**
     * RSSI threshold to use when using {@link OpeningType#SEAMLESS}
     * @return rssi value for the opening type
     */
    public int seamless() {
        return seamless;
    }

    /**
     * RSSI threshold to use when using {@link OpeningType#APPLICATION_SPECIFIC}
     * @return rssi value for the opening type
     */
    public int applicationSpecific() {
        return applicationSpecific;
    }
}
