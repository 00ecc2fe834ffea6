/*
 * Holds a fixed copy of a reader's signal state. The constructor stores every value, and each
 * Reader accessor returns the stored field.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ReaderSnapshot extends Reader {
    private final int rssi;
    private final int rawRssi;
    private final long lastScan;
    private final long lastScanTimeStamp;
    private final Movement movement;
    private final Collection<Long> scanHistory;

    public ReaderSnapshot(int rssi, int rawRssi, long lastScan, long lastScanTimeStamp, String name, String address, ReaderInfo readerInfo, Movement movement, Collection<Long> scanHistory) {
        super(address, name, readerInfo);
        this.rssi = rssi;
        this.rawRssi = rawRssi;
        this.lastScan = lastScan;
        this.lastScanTimeStamp = lastScanTimeStamp;
        this.movement = movement;
        // The history is copied into a new list and wrapped read-only, so later changes to the
        // source collection do not reach the snapshot; a null collection throws
        // NullPointerException here.
        this.scanHistory = Collections.unmodifiableCollection(new ArrayList<>(scanHistory));
    }

    @Override
    public int rssi() {
        return rssi;
    }

    @Override
    public int rawRssi() {
        return rawRssi;
    }

    @Override
    public int normalizedFilteredRssi() {
        // Returns the same stored value as rssi(); no separate normalized value is kept.
        return rssi;
    }

    @Override
    public long lastScan() {
        return lastScan;
    }

    @Override
    public long lastScanTimeStamp() {
        return lastScanTimeStamp;
    }

    @Override
    public Collection<Long> scanHistory() {
        return scanHistory;
    }

    @Override
    public Movement getMovement() {
        return movement;
    }
}
