package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.api.util.InputValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import keys.AbstractScanConfig;
import app.keys.BleScanConfig;

/**
 * Scan configuration for reader support with specific built-in opening triggers and/or to
 * retrieve/use the root opening trigger.
 * <p>
 *     Create using {@link ScanConfiguration.Builder}
 * </p>
 * <p>
 *     To use the root opening trigger, use {@link #getRootOpeningTrigger()}.
 * </p>
 */
public class ScanConfiguration extends AbstractScanConfig implements BleScanConfig {

    /**
     * Service UUIDs are this base with the lock service code OR'd into the low bits of the least
     * significant half, e.g. code 0x000123 gives ...-00177A000123.
     */
    private static final UUID LOCK_SERVICE_UUID_BASE = UUID.fromString("00009800-0000-1000-8000-00177A000000");
    /**
     * Characteristic UUIDs use the same scheme as the service UUIDs; the base differs only in the
     * most significant half, so a code yields a distinct service and characteristic pair.
     */
    private static final UUID LOCK_CHARACTERISTIC_UUID_BASE = UUID.fromString("0000AA00-0000-1000-8000-00177A000000");
    /**
     * Lock service codes must fit in three bytes so that OR'ing them into a base whose low 24 bits
     * are zero leaves the fixed prefix untouched.
     */
    private static final int THREE_BYTE_MAX_VALUE = 0xFFFFFF;

    private final boolean allowBackgroundScanning;
    private final OpeningTriggerMediator rootOpeningTrigger;
    private ScanMode scanMode;
    private RssiSensitivity rssiSensitivity;
    private Map<Integer, UuidPair> serviceCodeUuids;

    private ReaderConnectionParams readerConnectionParams;
    private ReaderScanningParams readerScanningParams;
    
    private SparseArray<byte[]> defaultAdvertisementData;

    /**
     * Validation runs before any field is set, so a null argument fails without leaving a partly
     * built object. Note the message name for rssiSensitivity differs from the parameter name.
     */
    ScanConfiguration(List<Integer> lockServiceCodes,
                      RssiSensitivity rssiSensitivity,
                      ScanMode scanMode,
                      List<OpeningTrigger> supportedOpeningTriggers,
                      ReaderConnectionParams readerConnectionParams,
                      ReaderScanningParams readerScanningParams,
                      boolean allowBackgroundScanning) {
        InputValidator.validateNotNull(supportedOpeningTriggers, "supportedOpeningTriggers");
        InputValidator.validateNotNull(rssiSensitivity, "rssiAdjustmentFactor");
        InputValidator.validateNotNull(scanMode, "scanMode");

        // Validates the codes and builds the UUID map; an empty, null or out-of-range code throws
        // before the other fields are assigned.
        setLockServiceCodes(lockServiceCodes);
        this.rssiSensitivity = rssiSensitivity;
        this.scanMode = scanMode;
        this.rootOpeningTrigger = new OpeningTriggerMediator();
        // The caller's trigger list is copied into the mediator, so later changes to that list do
        // not affect this configuration.
        this.rootOpeningTrigger.addAll(supportedOpeningTriggers);
        this.readerConnectionParams = readerConnectionParams;
        this.readerScanningParams = readerScanningParams;
        this.allowBackgroundScanning = allowBackgroundScanning;
    }

    /**
     * Returns reader connection parameters {@link ReaderConnectionParams}.
     *
     * @return reader connection parameters
     */
    public ReaderConnectionParams getReaderConnectionParams() {
        return readerConnectionParams;
    }

    /**
     * Returns reader scanning parameters {@link ReaderScanningParams}.
     *
     * @return reader scanning parameters
     */
    public ReaderScanningParams getReaderScanningParams() {
        return readerScanningParams;
    }

    /**
     * Returns map with lock service code to UUID pairs.
     * @return copy of the lock service code to UUID pair map
     */
    @Override
    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        // Returns a copy so callers cannot alter the code-to-UUID mapping held here.
        return new HashMap<>(serviceCodeUuids);
    }

    /**
     * Sets lockServiceCode for back-end reader support.
     *
     * @param lockServiceCodes service codes to use for scanning and communication.
     * @throws IllegalArgumentException if {@code lockServiceCodes} is not in proper format.
     */
    public void setLockServiceCodes(Integer... lockServiceCodes) {
        // Replaces the whole map rather than adding to it; on invalid input the exception is
        // thrown before the old map is replaced and before listeners are notified.
        setLockServiceCodes(Arrays.asList(lockServiceCodes));
        notifyConfigurationChanged();
    }

    @Override
    public RssiSensitivity rssiSensitivity() {
        return rssiSensitivity;
    }

    /**
     * Sets the parameter used for proximity range calculation on the RSSI signal for
     * <em><b>in configuration declared readers</b></em>.
     *
     * @param rssiSensitivity Enum to adjust for signal factors in some cases.
     */
    public void setRssiSensitivity(RssiSensitivity rssiSensitivity) {
        // Unlike setScanMode and setLockServiceCodes, this setter does not call
        // notifyConfigurationChanged.
        InputValidator.validateNotNull(rssiSensitivity, "rssiSensitivity");
        this.rssiSensitivity = rssiSensitivity;
    }

    public OpeningTriggerMediator getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }

    /**
     * @return Enum scanning mode.
     */
    @Override
    public ScanMode scanMode() {
        return scanMode;
    }

    /**
     * Sets the BLE scanning mode. Choose between conserving battery power or fast reader scanning.
     *
     * @param scanMode Enum with possible scan mode values.
     */
    @SuppressWarnings("unused")
    public void setScanMode(ScanMode scanMode) {
        InputValidator.validateNotNull(scanMode, "scanMode");
        this.scanMode = scanMode;
        notifyConfigurationChanged();
    }

    /**
     * @return {@code true} to allow scanning while the application is in the background.
     * {@code false} to disallow background scanning.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean allowBackgroundScanning() {
        return allowBackgroundScanning;
    }

    @Override
    public ScanFilter.Builder scanFilterBuilder() {
        // The scanning accessors delegate to readerScanningParams and assume it is non-null; the
        // builder supplies a default, but a null set through the builder would fail here.
        return readerScanningParams.getScanFilterBuilder();
    }

    @Override
    public ScanSettings scanSettings() {
        return readerScanningParams.getScanSettings();
    }

    /**
     * @return default scan timeout for timed scanning.
     */
    @Override
    public long scanTimeout() {
        return readerScanningParams.getScanTimeout();
    }

    @Override
    public long scanCleanupInterval() {
        return readerScanningParams.getScanCleanupInterval();
    }

    /**
     * Retrieve any default advertisement vendor specific data.
     *
     * @return a reference to the default advertisement data.
     */
    @Override
    public SparseArray<byte[]> defaultAdvertisementVendorData() {
        // Returns the live array, not a copy; it is null unless the instance was created through
        // Builder.build().
        return defaultAdvertisementData;
    }

    /**
     * Accepts codes in the range 1 to 0xFFFFFF inclusive; zero would leave the base UUID
     * unchanged. A null element fails when unboxed during the range check.
     */
    private void setLockServiceCodes(List<Integer> lockServiceCodes) {
        InputValidator.validateNotNull(lockServiceCodes, "lockServiceCodes");
        InputValidator.validateNotEmpty(lockServiceCodes, "lockServiceCodes");

        for (Integer lockServiceCode : lockServiceCodes) {
            if (lockServiceCode <= 0 || lockServiceCode > THREE_BYTE_MAX_VALUE) {
                throw new IllegalArgumentException("Invalid lock service code: " + lockServiceCode);
            }
        }

        // A new map is built each time, so earlier codes are dropped. A repeated code simply
        // overwrites its own identical entry.
        serviceCodeUuids = new HashMap<>();
        for (Integer lockServiceCode : lockServiceCodes) {
            // Calculate service UUID and characteristic UUID
            UUID serviceUuid = constructServiceUuid(lockServiceCode);
            UUID charUuid = constructCharacteristicUuid(lockServiceCode);

            UuidPair pair = new UuidPair(serviceUuid, charUuid);
            serviceCodeUuids.put(lockServiceCode, pair);
        }
    }

    private UUID constructCharacteristicUuid(Integer lockServiceCode) {
        // Plain OR is correct only because the base's low 24 bits are zero and the code was
        // range-checked beforehand.
        return new UUID(LOCK_CHARACTERISTIC_UUID_BASE.getMostSignificantBits(),
            LOCK_CHARACTERISTIC_UUID_BASE.getLeastSignificantBits() | lockServiceCode);
    }

    private UUID constructServiceUuid(Integer lockServiceCode) {
        return new UUID(LOCK_SERVICE_UUID_BASE.getMostSignificantBits(),
            LOCK_SERVICE_UUID_BASE.getLeastSignificantBits() | lockServiceCode);
    }

    /**
     * Builder used for creating {@link ScanConfiguration} instances.
     */
    public static class Builder {

        /**
         * The codes and triggers are only collected here; validation happens in the
         * ScanConfiguration constructor, so invalid values fail at build(), not in the setters.
         */
        private final List<Integer> lockServiceCodes = new ArrayList<>();
        private RssiSensitivity rssiSensitivity = RssiSensitivity.NORMAL;
        private final List<OpeningTrigger> supportedOpeningTriggers = new ArrayList<>();
        private ScanMode scanMode = ScanMode.OPTIMIZE_POWER_CONSUMPTION;
        private ReaderConnectionParams readerConnectionParams = new ReaderConnectionParams();
        private ReaderScanningParams readerScanningParams = new ReaderScanningParams();
        private final SparseArray<byte[]> defaultAdvertisementData = new SparseArray<>();
        private boolean allowBackgroundScanning = false;

        /**
         * Constructor takes list of opening triggers to support and the service codes used to
         * identify BLE readers.
         *
         * @param supportedOpeningTriggers list of built-in opening triggers to apply.
         * @param lockServiceCodes array of lock service code to use.
         */
        public Builder(List<OpeningTrigger> supportedOpeningTriggers,
                       Integer... lockServiceCodes) {
            // A null trigger list throws NullPointerException here rather than the validator's
            // error.
            this.supportedOpeningTriggers.addAll(supportedOpeningTriggers);
            this.lockServiceCodes.addAll(Arrays.asList(lockServiceCodes));
        }

        /**
         * Construct builder with opening triggers and service code(s).
         *
         * @param supportedOpeningTriggers See detailed documentation for
         * {@link Builder#Builder(List, Integer...)}.
         * @param lockServiceCodes array of lock service code to use.
         */
        public Builder(OpeningTrigger[] supportedOpeningTriggers,
                       Integer... lockServiceCodes) {
            this.supportedOpeningTriggers.addAll(Arrays.asList(supportedOpeningTriggers));
            this.lockServiceCodes.addAll(Arrays.asList(lockServiceCodes));
        }

        /**
         * Sets the parameter used for proximity range calculation on the RSSI signal for
         * <em><b>in configuration declared readers</b></em>.
         *
         * @param rssiSensitivity a rssiSensitivity enum to be used when scanning.
         * @return builder instance.
         */
        public Builder setRssiSensitivity(RssiSensitivity rssiSensitivity) {
            this.rssiSensitivity = rssiSensitivity;

            return this;
        }

        /**
         * Sets the BLE scanning mode. Choose between conserving battery power or fast reader scanning.
         *
         * @param scanMode Enum with possible scan mode values.
         * @return builder instance.
         */
        @SuppressWarnings("unused")
        public Builder setScanMode(ScanMode scanMode) {
            this.scanMode = scanMode;

            return this;
        }

        /**
         * Sets reader connection parameters {@link ReaderConnectionParams}.
         *
         * @param readerConnectionParams the reader connection parameters to use.
         * @return builder instance.
         */
        public Builder setReaderConnectionParams(ReaderConnectionParams readerConnectionParams) {
            this.readerConnectionParams = readerConnectionParams;

            return this;
        }

        /**
         * Sets reader scanning parameters {@link ReaderScanningParams}, such as scan settings,
         * scan filters, scan timeout and cleanup interval.
         *
         * @param readerScanningParams the reader scanning parameters to use.
         * @return builder instance.
         */
        public Builder setReaderScanningParams(ReaderScanningParams readerScanningParams) {
            this.readerScanningParams = readerScanningParams;

            return this;
        }

        /**
         * Set additional default advertisement vendor specific data.
         *
         * @param manufacturerId The advertisement filter ID.
         * @param data The advertisement filter data.
         * @return the builder instance.
         */
        public Builder setDefaultAdvertisementVendorData(int manufacturerId, byte[] data) {
            // append assumes keys are added in increasing order for efficiency; a repeated
            // manufacturerId is not guaranteed to replace the earlier entry the way put would.
            defaultAdvertisementData.append(manufacturerId, data);
            return this;
        }

        /**
         * Enable background scanning.
         *
         * @param allowBackgroundScanning true if the scanning is allowed to continue when the
         * application is switched to the background, false if not (default).
         * @return the builder instance.
         */
        public Builder setAllowBackgroundScanning(boolean allowBackgroundScanning) {
            this.allowBackgroundScanning = allowBackgroundScanning;

            return this;
        }

        /**
         * Build method to retrieve the valid configuration object.
         *
         * @return the configuration object.
         */
        public ScanConfiguration build() {
            ScanConfiguration configuration = new ScanConfiguration(
                lockServiceCodes,
                rssiSensitivity,
                scanMode,
                supportedOpeningTriggers,
                readerConnectionParams,
                readerScanningParams,
                allowBackgroundScanning);

            // Assigned after construction because the constructor does not take this value. The
            // configuration shares the builder's array, so data set on the builder later also
            // shows up in it.
            configuration.defaultAdvertisementData = defaultAdvertisementData;
            return configuration;
        }

    }

}
