/*
 * Extends Device with the latest reader info and an optional RSSI history. Each advertisement
 * replaces the info, renames the device when it carries a label, and adds its RSSI sample to the
 * history. Without a signal filter there is no history, and RSSI samples are dropped.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

/**
 * A scanned device with what its advertisement told: reader info and, when a signal filter is
 * given, the filtered RSSI history.
 */
public class BleDevice extends Device {

    private ReaderInfo readerInfo;
    private final RssiHistory rssiHistory;

    public BleDevice(String address, String name, ReaderInfo readerInfo) {
        this(address, name, readerInfo, null);
    }

    public BleDevice(String address, String name, ReaderInfo readerInfo, SignalFilter signalFilter) {
        super(address, name);
        this.readerInfo = readerInfo;
        // Only a device built with a filter keeps a history; otherwise getRssiHistory returns
        // null.
        this.rssiHistory = signalFilter != null ? new RssiHistory(signalFilter) : null;
    }

    public ReaderInfo getReaderInfo() {
        return readerInfo;
    }

    public RssiHistory getRssiHistory() {
        return rssiHistory;
    }

    /**
     * Takes a new advertisement: its reader info, its name when it has one, and its RSSI sample.
     */
    public void update(BleAdvertisement advertisement, ReaderInfo readerInfo, RssiSensitivity rssiSensitivity) {
        this.readerInfo = readerInfo;
        // A null label keeps the previous name rather than clearing it.
        if (readerInfo.getLabel() != null) {
            setName(readerInfo.getLabel());
        }
        if (rssiHistory != null) {
            rssiHistory.addSample(advertisement.getRssi(), advertisement.getTimestampMillis(),
                    advertisement.getElapsedMillis(), rssiSensitivity);
        }
    }
}
