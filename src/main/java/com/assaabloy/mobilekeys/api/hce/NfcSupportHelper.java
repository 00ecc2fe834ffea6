package com.assaabloy.mobilekeys.api.hce;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.keys.PermissionUtil;

public class NfcSupportHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(NfcSupportHelper.class);

    private NfcSupportHelper() {
        // NOTE: prevent instantiation
    }

    /**
     * Check if the device supports NFC (Host-Based Card Emulation) technology
     * @param context   An Android {@link android.content.Context}
     * @return          Returns true if NFC is supported, otherwise false
     */
    public static boolean supportsNfc(Context context) {
        // Checks the HCE feature flag specifically, so a device with plain NFC but no card
        // emulation reports false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    /**
     * Check if the device has NFC turned on
     * @param context   An Android {@link android.content.Context}
     * @return          Returns true if NFC is enabled, otherwise false
     */
    public static boolean isNfcEnabled(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // A device without an NFC adapter returns null here, which counts as disabled.
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * Check if the NFC permission has been granted
     * @param context   An Android {@link android.content.Context}
     * @return          Returns true if NFC permission has been granted, otherwise false
     */
    public static boolean hasNfcPermission(Context context) {
        // Reports whether the manifest NFC permission is held, which the adapter checks above do
        // not cover.
        return PermissionUtil.hasPermission(context, Manifest.permission.NFC);
    }

}
