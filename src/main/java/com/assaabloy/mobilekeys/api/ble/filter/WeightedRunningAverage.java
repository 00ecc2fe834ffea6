/*
 * Blends RSSI readings into a running average in which each sample's weight decays with age as
 * exp(-age/maxAge). Each call adds the reading, drops samples of age maxAge or more, then folds
 * every remaining sample into the previous result. A sample is therefore folded in again on every
 * call until it expires.
 */
package com.assaabloy.mobilekeys.api.ble.filter;

import android.os.SystemClock;

import java.util.ArrayList;

public class WeightedRunningAverage implements SignalFilter {

    private final long maxAge; // milliseconds
    private ArrayList<RssiSample> rssiSamples = new ArrayList<>();
    private double lastAverage = MAX_RSSI;

    public WeightedRunningAverage(long maxAge) {
        this.maxAge = maxAge;
    }

    @Override
    public double filter(double rssi) {
        addMeasurement((int) rssi);
        return calculateRssi(rssi);
    }

    private void addMeasurement(Integer rssi) {
        final RssiSample rssiSample = new RssiSample(rssi, SystemClock.elapsedRealtime());
        rssiSamples.add(rssiSample);
    }

    private double calculateRssi(final double rssi) {
        final long now = SystemClock.elapsedRealtime();
        refreshMeasurements(now);

        // A lastAverage equal to MAX_RSSI means there is no prior result, so the first call starts
        // from the raw reading.
        double average = lastAverage != MAX_RSSI ? lastAverage : rssi;

        // Samples are applied oldest first. An old sample gets a small weight, so it replaces less
        // of the running average.
        for (RssiSample rssiSample : rssiSamples) {
            final double weight = coeff(rssiSample.timestamp, now);
            average = weight * rssiSample.rssi + (1 - weight) * average;
        }

        lastAverage = average;

        return average;
    }

    private synchronized void refreshMeasurements(final long now) {
        ArrayList<RssiSample> refreshedRssiSamples = new ArrayList<>();

        for (RssiSample rssiSample : rssiSamples) {
            if (now - rssiSample.timestamp < maxAge) {
                refreshedRssiSamples.add(rssiSample);
            }
        }

        this.rssiSamples = refreshedRssiSamples;
    }

    private double coeff(final long timestamp, final long now) {
        final long delta = now - timestamp;
        // Age 0 gives weight 1 and age maxAge/2 gives about 0.61; kept samples are younger than
        // maxAge, so their weight stays above about 0.37.
        return Math.exp(-1 * ((double)delta / (double)maxAge));
    }

}
