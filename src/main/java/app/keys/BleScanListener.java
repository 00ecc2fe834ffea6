package app.keys;

/**
 * Hears the scanner: its state through {@link ScanListener2}, and each advertisement of a lock
 * service.
 */
public interface BleScanListener extends ScanListener2 {

    void onAdvertisement(BleAdvertisement advertisement);
}
