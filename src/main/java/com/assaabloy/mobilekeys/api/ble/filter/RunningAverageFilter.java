/*
 * Averages the RSSI readings of the last maxAge milliseconds after discarding the strongest and
 * weakest tails. Each call stores the new reading, drops expired samples, sorts the rest by
 * strength and averages the middle range.
 */
package com.assaabloy.mobilekeys.api.ble.filter;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;

public class RunningAverageFilter implements SignalFilter {

    private final long maxAge; // milliseconds
    private ArrayList<RssiSample> mRssiSamples = new ArrayList<>();

    public RunningAverageFilter(long maxAge) {
        this.maxAge = maxAge;
    }

    @Override
    public double filter(double rssi) {
        addMeasurement((int)rssi);
       return calculateRssi();
    }

    private void addMeasurement(Integer txRssi) {
        RssiSample rssiSample = new RssiSample(txRssi, SystemClock
                .elapsedRealtime());
        mRssiSamples.add(rssiSample);
    }

    private double calculateRssi() {

        refreshMeasurements();

        int startElement = 0;
        int endElement = mRssiSamples.size() - 1;
        int numberOfSamples = mRssiSamples.size();

        // With 10 samples the loop covers indices 2 to 7; with 3 samples it covers only index 1;
        // two or fewer samples are averaged whole.
        if (numberOfSamples > 2) {
            // dont use the 10% best or worst samples
            startElement = (numberOfSamples / 10) + 1;
            endElement = (numberOfSamples - (numberOfSamples / 10)) - 2;
        }

        double rssi = 0.0;

        for (int i = startElement; i <= endElement; i++) {
            rssi += mRssiSamples.get(i).rssi;
        }

        // If maxAge is zero or less, no sample survives, the range is 0 to -1, and 0.0/0 gives
        // NaN.
        rssi = rssi / (endElement - startElement + 1);

        return rssi;
    }

    private synchronized void refreshMeasurements() {

        ArrayList<RssiSample> refreshedRssiSamples = new ArrayList<>();

        for (RssiSample rssiSample : mRssiSamples) {
            if (SystemClock.elapsedRealtime() - rssiSample.timestamp < maxAge) {
                refreshedRssiSamples.add(rssiSample);
            }
        }

        this.mRssiSamples = refreshedRssiSamples;
        // Sorting by strength is what makes the index trimming drop extremes rather than the
        // oldest samples.
        Collections.sort(mRssiSamples);
    }
}
