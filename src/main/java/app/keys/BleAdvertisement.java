/*
 * Parses a raw scan record once, at construction, into fields that never change, and can later
 * hand itself to a listener chosen by the scanner. create is the only way in. withCompanyId
 * rebuilds the manufacturer data layout both here and for configured defaults, so parse sees the
 * same bytes either way. The listener is the only mutable field; while it stays null, dispatch
 * does nothing.
 */
package app.keys;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;

/**
 * One advertisement as the scanner received it: address, RSSI, the times it came, and what its
 * scan record carries (service UUID, local name, TX power, the manufacturer data that
 * {@link AdvertisementPacket#parse} reads).
 */
public class BleAdvertisement {

    private final String address;
    private final int rssi;
    private final long timestampMillis;
    private final long elapsedMillis;
    private final UUID serviceUuid;
    private final String name;
    private final Integer txPower;
    private final byte[] manufacturerData;
    /**
     * Set by the scanner only for advertisements of a configured lock service.
     */
    private BleScanListener listener;

    private BleAdvertisement(String address, int rssi, long timestampMillis, long elapsedMillis, ScanRecord record) {
        this.address = address;
        this.rssi = rssi;
        this.timestampMillis = timestampMillis;
        this.elapsedMillis = elapsedMillis;
        final List<ParcelUuid> uuids = record.getServiceUuids();
        // Only the first advertised service UUID is kept; a record with none gives null.
        this.serviceUuid = uuids != null && !uuids.isEmpty() ? uuids.get(0).getUuid() : null;
        this.name = record.getDeviceName();
        // ScanRecord reports a missing TX power level as Integer.MIN_VALUE, which is mapped here
        // to null.
        this.txPower = record.getTxPowerLevel() != Integer.MIN_VALUE ? record.getTxPowerLevel() : null;
        final byte[] data = record.getManufacturerSpecificData(AdvertisementPacket.MAGIC);
        // Manufacturer data under any other identifier is ignored and leaves this field null.
        this.manufacturerData = data != null ? withCompanyId(data) : null;
    }

    /**
     * @param timestampMillis wall-clock time of reception
     * @param elapsedMillis   milliseconds since boot at reception
     */
    public static BleAdvertisement create(String address, int rssi, byte[] scanRecord, long timestampMillis, long elapsedMillis) {
        return new BleAdvertisement(address, rssi, timestampMillis, elapsedMillis, ScanRecord.parseFromBytes(scanRecord));
    }

    /**
     * Puts the company identifier back in front of manufacturer data, as it stands on air
     * (little-endian), where {@link AdvertisementPacket#parse} expects it.
     */
    public static byte[] withCompanyId(byte[] data) {
        final byte[] bytes = new byte[data.length + 2];
        // Low byte first: an identifier 0x1234 would give 0x34 then 0x12, followed by the data
        // unchanged.
        bytes[0] = (byte) AdvertisementPacket.MAGIC;
        bytes[1] = (byte) (AdvertisementPacket.MAGIC >> 8);
        System.arraycopy(data, 0, bytes, 2, data.length);
        return bytes;
    }

    /**
     * Sets the listener that {@link #dispatch()} hands this advertisement to.
     */
    public void setListener(BleScanListener listener) {
        this.listener = listener;
    }

    public void dispatch() {
        if (listener != null) {
            listener.onAdvertisement(this);
        }
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public String getName() {
        return name;
    }

    public Integer getTxPower() {
        return txPower;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }
}
