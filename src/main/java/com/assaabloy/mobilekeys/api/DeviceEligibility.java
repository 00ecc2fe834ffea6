package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;

import java.util.Set;

/**
 * The device eligibility for use with Mobile Keys
 *
 */
public interface DeviceEligibility {

    /**
     *
     * @return the recommended {@link RssiSensitivity} to use for the device.
     */
    RssiSensitivity recommendedRssiSensitivity();

    /**
     * Gets the set of {@link OpeningType} which this device was verified to be compatible with.
     * <p>
     * In order to determine if Twist-and-Go is supported, use {@link #supportsTwistAndGo()}.
     *
     *
     * @return the set of compatible opening types
     */
    Set<OpeningType> verifiedBleOpeningTypes();

    /**
     * Returns true if NFC functionality is verified on device.
     * False may indicate that the device is failing the check, or that NFC is disabled.
     *
     * @return true if device is verified for NFC functionality
     */
    boolean nfcVerified();

    /**
     * Returns true if BLE central functionality is verified on device.
     * False may indicate that the device is failing the check, or that BLE is disabled.
     *
     * @return true if device is verified for BLE functionality
     */
    boolean bleVerified();

    /**
     * Gets whether or not the device supports NFC Tap.
     *
     * @return whether or not the device supports Tap
     */
    boolean supportsTap();

    /**
     * Gets whether or not the device supports BLE Twist-And-Go.
     *
     * @return whether or not the device supports Twist-And-Go
     */
    boolean supportsTwistAndGo();

    /**
     * Gets whether or not the device supports BLE Seamless.
     *
     * @return whether or not the device supports Seamless
     */
    boolean supportsSeamless();

}
