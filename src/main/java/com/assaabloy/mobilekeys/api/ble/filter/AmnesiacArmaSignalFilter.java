/*
 * Smooths RSSI readings with the inherited ARMA filter, but forgets its state after a quiet gap,
 * so a reading arriving at least memorySpan milliseconds after the previous one restarts the
 * estimate.
 */
package com.assaabloy.mobilekeys.api.ble.filter;

import android.os.SystemClock;

public class AmnesiacArmaSignalFilter extends ArmaSignalFilter {

    public static final long SIGNAL_FILTER_RESET_TIME = 2000;
    private long mLastEventTime;
    private final long mMemorySpan;

    public AmnesiacArmaSignalFilter(long memorySpan) {
        super();
        mMemorySpan = memorySpan;
    }

    public AmnesiacArmaSignalFilter(double armaSpeed, long memorySpan) {
        super(armaSpeed);
        this.mMemorySpan = memorySpan;
    }

    @Override
    public double filter(double rssi) {
        double newRssi;
        long now = SystemClock.elapsedRealtime();
        // The gap is measured with elapsedRealtime, so with memorySpan 2000 a reading 2500 ms
        // after the last is returned raw and reseeds the average.
        if (now - mLastEventTime >= mMemorySpan) {
            newRssi = rssi;
            set(newRssi);
        } else {
            newRssi = super.filter(rssi);
        }
        mLastEventTime = now;
        return newRssi;
    }
}
