/*
 * Adds one per-advertisement callback to the scan controller's listener contract.
 */
package app.keys;

/**
 * Hears the scanner: its state through {@link ScanControllerListener}, and each advertisement of a lock
 * service.
 */
public interface BleScanListener extends ScanControllerListener {

    void onAdvertisement(BleAdvertisement advertisement);
}
