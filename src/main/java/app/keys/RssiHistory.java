/*
 * Tracks one reader's latest signal sample. Each addSample runs the raw rssi through the signal
 * filter, adds the sensitivity offset, records the scan times, and appends the timestamp to a
 * queue capped at MAX_HISTORY_SIZE entries.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;

/**
 * Keeps the filtered and raw rssi of a reader together with its recent scan timestamps.
 */
public final class RssiHistory {
    private static final int DEFAULT_RSSI = -127;
    public static final int MAX_HISTORY_SIZE = 50;
    private final SignalFilter signalFilter;
    /**
     * Kept at most MAX_HISTORY_SIZE long by addSample; getScanHistory returns this live queue, not
     * a copy.
     */
    private final Queue<Long> recentTimestamps = new ArrayDeque<>(MAX_HISTORY_SIZE);
    private int filteredRssi;
    private int rawRssi;
    private long lastScan;
    private long lastScanTimeStamp;

    public RssiHistory(SignalFilter signalFilter) {
        this.signalFilter = signalFilter;
        // Before any sample, lastScan and filteredRssi both read -127, while rawRssi and
        // lastScanTimeStamp read 0.
        this.lastScan = DEFAULT_RSSI;
        this.filteredRssi = DEFAULT_RSSI;
    }

    public RssiHistory() {
        this(new AmnesiacArmaSignalFilter(0.6, AmnesiacArmaSignalFilter.SIGNAL_FILTER_RESET_TIME));
    }

    public final int getFilteredRssi() {
        return filteredRssi;
    }

    public final int getRawRssi() {
        return rawRssi;
    }

    public final long getLastScan() {
        return lastScan;
    }

    public final long getLastScanTimeStamp() {
        return lastScanTimeStamp;
    }

    public final Collection<Long> getScanHistory() {
        return recentTimestamps;
    }

    public final void addSample(int rawRssi, long lastScan, long lastScanTimeStamp, RssiSensitivity rssiSensitivity) {
        this.lastScan = lastScan;
        this.lastScanTimeStamp = lastScanTimeStamp;
        // The filter output is truncated toward zero before the offset is added: -70.8 becomes
        // -70, and a sensitivity value of -5 gives -75.
        this.filteredRssi = (int) signalFilter.filter(rawRssi) + rssiSensitivity.value();
        this.rawRssi = rawRssi;
        recentTimestamps.add(lastScanTimeStamp);
        // Adding the 51st timestamp makes the size 51, so the oldest entry is removed and 50
        // remain.
        if (recentTimestamps.size() > MAX_HISTORY_SIZE) {
            recentTimestamps.remove();
        }
    }
}
