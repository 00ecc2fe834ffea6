/*
 * Reports the most frequent whole-dBm RSSI among the last size readings younger than maxAge
 * milliseconds. It falls back to the current reading when no value repeats. Readings are truncated
 * to int before they are stored.
 */
package com.assaabloy.mobilekeys.api.ble.filter;

import android.os.SystemClock;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class ModeFilter implements SignalFilter {

    private final long maxAge;
    private final CircularArray<RssiSample> samples;

    public ModeFilter(int size, long maxAge) {
        this.maxAge = maxAge;
        samples = new CircularArray<>(size);
    }

    @Override
    public double filter(double rssi) {

        final long now = SystemClock.elapsedRealtime();
        samples.add(new RssiSample((int)rssi, now));

        final List<RssiSample> rssiSamples = samples.get();
        final List<Integer> modeSamples = new ArrayList<>();

        for (final RssiSample rssiSample : rssiSamples) {
            if (now - rssiSample.timestamp < maxAge) {
                modeSamples.add(rssiSample.rssi);
            }
        }

        final int mode = mode(modeSamples.toArray(new Integer[0]));

        // mode() returns MIN_RSSI when no value occurs twice, so the raw reading is passed
        // through.
        return mode != MIN_RSSI ? mode : rssi;
    }

    private int mode(final Integer[] a) {
        int max = 1;
        int count;
        int result = MIN_RSSI;

        final SparseIntArray map = new SparseIntArray();

        for (Integer i : a) {
            // Integer.MAX_VALUE marks a value not yet seen; its first sighting is stored as count
            // 1.
            if (map.get(i, Integer.MAX_VALUE) == Integer.MAX_VALUE) {
                map.put(i, 1);
                continue;
            }

            count = map.get(i);
            map.put(i, ++count);

            // The strict comparison keeps the first value to reach a count on ties, so for -60,
            // -70, -60, -70 the result is -60.
            if (count > max) {
                max = count;
                result = i;
            }
        }

        return result;
    }
}
