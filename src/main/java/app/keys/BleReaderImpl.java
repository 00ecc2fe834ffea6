/*
 * Derives the reader's signal readings from the RSSI history. Movement is classified by comparing
 * the filtered RSSI before and after each update. getReader freezes the current values into a
 * ReaderSnapshot. Every accessor reads the history, so the reader has to be built with a signal
 * filter.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.Collection;

/**
 * The live reader kept by the reader factory; callers get immutable snapshots of it.
 */
public class BleReaderImpl extends Reader {

    /**
     * A change of the filtered RSSI smaller than this many dB counts as standing still.
     */
    private static final int MOVEMENT_THRESHOLD = 2;

    private Movement movement = Movement.STATIC;

    public BleReaderImpl(String address, String name, ReaderInfo readerInfo, SignalFilter signalFilter) {
        super(address, name, readerInfo, signalFilter);
    }

    @Override
    public void update(BleAdvertisement advertisement, ReaderInfo readerInfo, RssiSensitivity rssiSensitivity) {
        // Both values are captured before super.update adds the sample, so the very first
        // advertisement always yields STATIC.
        final boolean first = getRssiHistory().getScanHistory().isEmpty();
        final int before = rssi();
        super.update(advertisement, readerInfo, rssiSensitivity);
        final int change = rssi() - before;
        // With the threshold of 2, going from -60 to -57 is a change of +3 and gives TOWARDS,
        // while -60 to -61 is -1 and stays STATIC.
        if (first || Math.abs(change) < MOVEMENT_THRESHOLD) {
            movement = Movement.STATIC;
        } else {
            movement = change > 0 ? Movement.TOWARDS : Movement.AWAY;
        }
    }

    public Reader getReader() {
        return new ReaderSnapshot(rssi(), rawRssi(), lastScan(), lastScanTimeStamp(), getName(), address(),
                getReaderInfo(), movement, scanHistory());
    }

    @Override
    public int rssi() {
        return getRssiHistory().getFilteredRssi();
    }

    @Override
    public int rawRssi() {
        return getRssiHistory().getRawRssi();
    }

    /**
     * No separate normalization: the filtered value is returned as it is.
     */
    @Override
    public int normalizedFilteredRssi() {
        return rssi();
    }

    @Override
    public long lastScan() {
        return getRssiHistory().getLastScan();
    }

    @Override
    public long lastScanTimeStamp() {
        return getRssiHistory().getLastScanTimeStamp();
    }

    @Override
    public Collection<Long> scanHistory() {
        return getRssiHistory().getScanHistory();
    }

    @Override
    public Movement getMovement() {
        return movement;
    }
}
