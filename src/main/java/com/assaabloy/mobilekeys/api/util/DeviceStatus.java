/*
 * Reports whether Bluetooth LE and NFC card emulation can be used right now. Hardware support is
 * probed once in the constructor and cached. The enabled and permission checks query the helpers
 * again on every call, using the context passed in. Each ReadyToGo method requires all three
 * conditions for its radio.
 */
package com.assaabloy.mobilekeys.api.util;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;

public class DeviceStatus {
    private final boolean deviceSupportsBle;
    private final boolean deviceSupportsHce;

    public DeviceStatus(Context context) {
        this.deviceSupportsBle = BleSupportHelper.supportsBle(context);
        this.deviceSupportsHce = NfcSupportHelper.supportsNfc(context);
    }

    public boolean bluetoothReadyToGo(Context context) {
        // The && short-circuits, so on a device without BLE the enabled and permission helpers are
        // never called.
        return deviceSupportsBle && bluetoothEnabled(context) && bluetoothPermitted(context);
    }

    public boolean nfcReadyToGo(Context context) {
        // The HCE flag holds the result of NfcSupportHelper.supportsNfc, so it reflects NFC
        // hardware support.
        return deviceSupportsHce && nfcEnabled(context) && nfcPermitted(context);
    }

    public boolean supportsBle() {
        return deviceSupportsBle;
    }

    public boolean supportsNfc() {
        return deviceSupportsHce;
    }

    public boolean bluetoothEnabled(Context context) {
        return BleSupportHelper.isBleEnabled(context);
    }

    public boolean bluetoothPermitted(Context context) {
        return BleSupportHelper.hasBlePermission(context);
    }

    public boolean nfcEnabled(Context context) {
        return NfcSupportHelper.isNfcEnabled(context);
    }

    public boolean nfcPermitted(Context context) {
        return NfcSupportHelper.hasNfcPermission(context);
    }
}
