package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

/**
 * This class is used to define scanning parameters for reader scanning.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess", "unused"})
public class ReaderScanningParams {

    /**
     * Interval for removing devices that timed out
     */
    public static final int DEFAULT_SCAN_CLEANUP_INTERVAL = 2000;

    /**
     * Minimum interval value for automatically removing devices that timed out
     */
    public static final int MINIMUM_SCAN_CLEANUP_INTERVAL = 500;

    /**
     * Default value for removing readers that timed out
     */
    public static final long DEFAULT_READER_SCAN_TIMEOUT = 10000;

    // Every reader gets its own filter instance built with the same parameters, so filters never
    // share state.
    public static final SignalFilterCreator DEFAULT_SIGNAL_CREATOR = name -> new AmnesiacArmaSignalFilter(0.6, AmnesiacArmaSignalFilter.SIGNAL_FILTER_RESET_TIME);

    /**
     *   Time interval for the scanner to check if some devices has timed out
     */
    private int mScanCleanupInterval = DEFAULT_SCAN_CLEANUP_INTERVAL;

    /**
     *  Time for determining if devices has timed out and thus not should be part of scan result
     */
    private long mScanTimeout = DEFAULT_READER_SCAN_TIMEOUT;

    // Null means none configured; what the scanner does then is up to its user.
    private ScanSettings scanSettings = null;

    private ScanFilter.Builder scanFilterBuilder = null;

    private SignalFilterCreator signalFilterCreator = DEFAULT_SIGNAL_CREATOR;

    /**
     * Get the configured scan cleanup interval in milliseconds
     *
     * @return Scan cleanup interval
     */
    public int getScanCleanupInterval() {
        return mScanCleanupInterval;
    }

    /**
     * When sanitizing previous results from BLE scan, this value is used as minimum allowed time
     * before removing a previous reader scanning result (it has timed out).
     *
     * <p>Trying to set a value lower than {@link ReaderScanningParams#MINIMUM_SCAN_CLEANUP_INTERVAL} will
     * automatically be replaced with that value </p>
     * @param cleanupInterval Interval in milliseconds
     */
    public void setScanCleanupInterval(int cleanupInterval) {
        // Clamped up: 200 becomes 500, while 3000 stays 3000.
        this.mScanCleanupInterval = Math.max(cleanupInterval, MINIMUM_SCAN_CLEANUP_INTERVAL);
    }

    /**
     * Get the configured interval in milliseconds before scanned device is considered out of range.
     * A setting of 5000 (5s) means that if scan has not seen the device (or any new advertising) the last 5 seconds,
     * the device is considered to be out of range.
     *
     * @return Scan timeout currently used
     */
    public long getScanTimeout() {
        return mScanTimeout;
    }

    /**
     * Sets the timeout for when devices are considered to be outdated as scan result. E.g. if someone
     * stops scanning.
     *
     * <p>If lower than the current scan cleanup interval, the value is set to that interval.</p>
     *
     * @param scanTimeoutInterval timeout interval in milliseconds
     */
    public void setScanTimeout(long scanTimeoutInterval) {
        // Clamped against the cleanup interval current at call time, so set the interval first:
        // with an interval of 2000, a timeout of 1000 becomes 2000. A later interval change does
        // not re-clamp this value.
        this.mScanTimeout = Math.max(mScanCleanupInterval, scanTimeoutInterval);
    }


    /**
     * Returns the configured scan settings
     * @return settings used for scanning, or null if not set
     */
    public ScanSettings getScanSettings() {
        return scanSettings;
    }

    /**
     * Specifies custom scan settings for Bluetooth LE Scan.
     * @param scanSettings the settings to use for the scanning
     * @see android.bluetooth.le.BluetoothLeScanner
     * @see android.bluetooth.le.ScanSettings.Builder
     */
    public void setScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
    }

    /**
     * Get the configured scan filter
     * @return configured scan filter builder
     */
    public ScanFilter.Builder getScanFilterBuilder() {
        return scanFilterBuilder;
    }

    /**
     * A {@link ScanFilter} can be set to filter unwanted advertisement data.
     * @param scanFilterBuilder the Builder used for creating the ScanFilter used during scanning
     * @see android.bluetooth.le.BluetoothLeScanner
     * @see android.bluetooth.le.ScanFilter.Builder
     */
    public void setScanFilterBuilder(ScanFilter.Builder scanFilterBuilder) {
        this.scanFilterBuilder = scanFilterBuilder;
    }

    public void setSignalFilterCreator(SignalFilterCreator signalFilterCreator) {
        this.signalFilterCreator = signalFilterCreator;
    }

    public SignalFilterCreator getSignalFilterCreator() {
        return this.signalFilterCreator;
    }

}
