package com.assaabloy.mobilekeys.api.ble.filter;

/**
 * An exponential moving average: each reading pulls the estimate a fixed share of the way toward
 * itself.
 */
public class ArmaSignalFilter implements SignalFilter {

    private final double armaSpeed;
    private double armaMeasurement;
    private boolean isInitialized = false;

    private static double DEFAULT_ARMA_SPEED = 0.25;

    /**
     * Creates a new filter using the default speed.
     */
    public ArmaSignalFilter() {
        this(DEFAULT_ARMA_SPEED);
    }

    /**
     * Sets up a filter using the given parameters
     *
     * @param armaSpeed a number between 0 and 1 indicating the speed of
     * autoregressive moving average
     * filter. Lower values will give a smoother curve which adjusts slowly,
     * higher values will give a
     * more curving curve which adjusts quickly.
     */
    public ArmaSignalFilter(double armaSpeed) {
        // Values outside 0..1 are clamped, so 1.5 acts as 1 and -0.2 acts as 0.
        this.armaSpeed = Math.max(0, Math.min(1, armaSpeed));
    }

    @Override
    public double filter(double rssi) {
        // The first reading seeds the estimate, so the first output equals the first input.
        if (!isInitialized) {
            set(rssi);
        }

        final double diff = armaMeasurement - rssi;
        final double armaCorrection = armaSpeed * diff;
        // The result is truncated toward zero to a whole number. Example with speed 0.25, estimate
        // -60 and reading -70: -60 - 0.25 * 10 = -62.5, stored as -62.
        armaMeasurement = Double.valueOf(armaMeasurement - armaCorrection).intValue();

        return armaMeasurement;
    }

    /**
     * Replaces the estimate outright and marks the filter as seeded.
     */
    public void set(double value) {
        this.isInitialized = true;
        this.armaMeasurement = value;
    }
}
