/*
 * Holds a version and a scan interval per instance, plus service, characteristic and descriptor
 * UUID strings that are the same for every instance.
 */
package app.keys;

/**
 * GATT and scan settings for one lock service code (the version): the UUID prefixes that
 * {@link AdvertisementPacket#uuidFor} completes with the code, the notification descriptor, and
 * the interval between scan start attempts in milliseconds.
 */
public class GattSettings {

    private static final String SERVICE_NAME = "00009800-0000-1000-8000-00177A";
    private static final String CHARACTERISTIC_NAME = "0000AA00-0000-1000-8000-00177A";
    /**
     * This is the standard Bluetooth Client Characteristic Configuration descriptor, which a
     * client writes to turn on notifications.
     */
    private static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    private final int version;
    /**
     * In milliseconds. No bound is checked here, so zero or negative values are stored as given.
     */
    private final long scanInterval;

    public GattSettings(int version, long scanInterval) {
        this.version = version;
        this.scanInterval = scanInterval;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public String getCharacteristicName() {
        return CHARACTERISTIC_NAME;
    }

    public String getDescriptorUuid() {
        return DESCRIPTOR_UUID;
    }

    public int getVersion() {
        return version;
    }

    public long getScanInterval() {
        return scanInterval;
    }
}
