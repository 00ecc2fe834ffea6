package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.Collection;

import app.keys.BleDevice;
import app.keys.ProtocolVersion;
import app.keys.ReaderInfo;

/**
 * The Reader represents a found reader during a scanning operation.
 * It encapsulates the reader state and properties. The reader address
 * uniquely identifies a reader found during a scanning operation.
 * The reader can be used directly as an argument to open the reader.
 */
public abstract class Reader extends BleDevice {

    protected Reader(String address, String name, ReaderInfo readerInfo) {
        super(address, name, readerInfo);
    }

    protected Reader(String address, String name, ReaderInfo readerInfo, SignalFilter signalFilter) {
        super(address, name, readerInfo, signalFilter);
    }

    /**
     * Current filtered signal strength of this reader
     *
     * @return filtered RSSI value
     */
    public abstract int rssi();

    /**
     * Get the last reported raw RSSI value from BLE scanner
     *
     * @return Raw RSSI value
     */
    public abstract int rawRssi();

    /**
     * Get the filtered and normalized rssi value
     *
     * @return A single normalized RSSI value
     * @deprecated Use {@link Reader#rssi()} instead
     */
    @Deprecated
    public abstract int normalizedFilteredRssi();

    /**
     * Last RSSI update for the reader
     *
     * @return time of the last scan
     * @deprecated Use {@link Reader#lastScanTimeStamp()} instead
     */
    @Deprecated
    public abstract long lastScan();

    /**
     * Timestamp in milliseconds of last update for this reader estimation.
     *
     * @return timestamp representing when the device was last scanned
     */
    public abstract long lastScanTimeStamp();

    /**
     * Timestamps in milliseconds of recent scans for this reader.
     *
     * @return collection of last timestamps for this reader
     */
    public abstract Collection<Long> scanHistory();

    public abstract Movement getMovement();

    /**
     * Unique identifier of the reader
     *
     * @return string id uniquely identifying the reader
     */
    @Override
    public String address() {
        return super.address();
    }

    /**
     * Return the advertised name of the device.
     *
     * @return Local name, if currently non-null
     */
    @Override
    public String getName() {
        return super.getName();
    }

    // Allows subclasses to update the local name
    @Override
    protected void setName(String name) {
        super.setName(name);
    }

    /**
     * Tells in which section the reader currently is within.
     * Proximity -> Seamless -> Motion, or Out Of Range.
     * Examples for reader states:
     * - When within proximity range, reader state would be WITHIN_PROXIMITY_RANGE
     * - When within seamless range, reader state would be WITHIN_SEAMLESS_RANGE
     * - When within motion range, reader state would be WITHIN_MOTION_RANGE
     * - If not within any of the above, reader is outside reader range, so OUT_OF_RANGE
     *
     * @return reader state
     */
    public ReaderState readerState() {
        // The checks run in the order proximity, seamless, motion, so a reader meeting several
        // thresholds reports the first that matches and that its info supports.
        if (supportsOpeningType(OpeningType.PROXIMITY) && isInProximityRange()) {
            return ReaderState.WITHIN_PROXIMITY_RANGE;
        } else if(supportsOpeningType(OpeningType.SEAMLESS) && isInSeamlessRange()) {
            return ReaderState.WITHIN_SEAMLESS_RANGE;
        } else if (supportsOpeningType(OpeningType.MOTION) && isInMotionRange()) {
            return ReaderState.WITHIN_MOTION_RANGE;
        }
        return ReaderState.OUT_OF_RANGE;
    }

    /**
     * Checks if the reader supports a specified opening type.
     * In case of {@link OpeningType#APPLICATION_SPECIFIC} this method will always return true
     * @param openingType openingType to check if supported
     * @return true when supported or is APPLICATION_SPECIFIC. False if not
     */
    public boolean supportsOpeningType(OpeningType openingType) {
        // Support comes from this reader's advertised info.
        return  OpeningType.APPLICATION_SPECIFIC == openingType
            || getReaderInfo().supportsOpeningType(openingType);
    }

    /**
     * Indicates if the device considers the rssi value to be in range for a specified opening type
     * @param openingType - the type of opening
     * @return true if within range provided opening type
     */
    public boolean isInRange(OpeningType openingType) {
        // Unlike readerState, this ignores whether the type is supported and tests the RSSI alone.
        switch (openingType) {
            case PROXIMITY:
                return this.isInProximityRange();
            case MOTION:
                return this.isInMotionRange();
            case SEAMLESS:
                return this.isInSeamlessRange();
            case APPLICATION_SPECIFIC:
                return this.isInApplicationSpecificRange();
        }
        // Only reached for a type that has no case above. A null openingType throws
        // NullPointerException at the switch.
        return true;
    }

    /**
     * Indicates if the rssi estimation is within short range
     * @return true if within proximity range
     */
    public boolean isInProximityRange() {
        // Inclusive comparison: with RSSI values negative, e.g. a threshold of -60, an rssi of -55
        // or -60 counts as in range and -61 does not.
        if (this.rssi() >= getReaderInfo().getRssiConfiguration().proximity()) {
            return true;
        }
        return false;
    }

    /**
     * Indicates if the device considers the rssi value to be in range for {@link OpeningType#MOTION}
     * @return true if within motion range
     */
    public boolean isInMotionRange() {
        if (this.rssi() >= getReaderInfo().getRssiConfiguration().motion()) {
            return true;
        }
        return false;
    }

    /**
     * Indicates if the device considers the rssi value to be in range for {@link OpeningType#SEAMLESS}
     * @return true if within seamless range
     */
    public boolean isInSeamlessRange() {
        if (this.rssi() >= getReaderInfo().getRssiConfiguration().seamless()) {
            return true;
        }
        return false;
    }

    /**
     * Indicates if the device considers the rssi value to be in range for {@link OpeningType#APPLICATION_SPECIFIC}
     * @return true if within application specific range
     */
    public boolean isInApplicationSpecificRange() {
        if (this.rssi() >= getReaderInfo().getRssiConfiguration().applicationSpecific()) {
            return true;
        }
        return false;
    }

    /**
     * Indicates if the reader prefers NFC
     * @return true if NFC tap is preferred
     */
    public boolean isNfcTapPreferred() {
        return getReaderInfo().isNfcTapPreferred();
    }

    /**
     * A readers supported profile version
     * @return supported Profile version
     */
    public ProtocolVersion protocolVersion() {
        return profileVersion();
    }

    /**
     * A readers supported profile version
     * @return supported Profile version
     */
    public ProtocolVersion profileVersion() {
        return getReaderInfo().profileVersion();
    }

    /**
     * Get the RSSI configuration that this reader is measured against.
     *
     * @return RSSI configuration object
     */
    public RssiConfiguration getRssiConfiguration() {
        return getReaderInfo().getRssiConfiguration();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Identity is the address alone, so name and RSSI are ignored and any Reader subclass with
        // the same address is equal.
        if (!(o instanceof Reader)) return false;

        Reader reader = (Reader) o;

        return address().equals(reader.address());
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, so readers can be used as map keys by address.
        return address().hashCode();
    }

    @Override
    public String toString() {
        // The label differs from the class name, and this calls the deprecated lastScan.
        return "PeripheralDevice{" +
                "address='" + address() + '\'' +
                ", name='" + getName() + '\'' +
                ", rssi=" + rssi() +
                ", lastScan=" + lastScan() +
                ", lastScanTimeStamp=" + lastScanTimeStamp() +
                '}';
    }
}
