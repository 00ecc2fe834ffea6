/*
 * A proximity opening trigger that skips BLE opening when an NFC tap would be used instead.
 * onCreate reads the HCE and NFC adapter state once and, on HCE-capable devices, registers a
 * receiver that keeps nfcEnabled current; onDestroy unregisters that receiver. onScanReceived
 * checks the NFC condition first and defers to the range-based logic, which uses isInRange, only
 * when that condition fails.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.keys.DeviceProperties;
import app.keys.PowerUtils;
import app.keys.ReaderSettings;

/**
 * Convenience OpeningTrigger class implementing an opening style where the user is
 * required to hold the phone and the reader in proximity.
 *
 * <p> If the reader prefers NFC tap and NFC is enabled on an HCE capable device while the
 * screen is interactive, no BLE opening is triggered.
 */
public class TapOpeningTrigger extends RangeBasedOpeningTrigger {

    private static final Logger LOGGER = LoggerFactory.getLogger(TapOpeningTrigger.class);

    private static final int TIMEOUT = 2000;

    private final Context context;
    /**
     * getDeviceHelper creates this lazily, and subclasses can override that method to supply
     * another settings source.
     */
    private ReaderSettings deviceHelper;
    private boolean hceCapable;
    /**
     * This becomes true only when hceCapable held at onCreate, because that is the only case in
     * which NfcReceiver is registered to update it.
     */
    private boolean nfcEnabled;
    /**
     * Guards onDestroy so that it unregisters only a receiver that was registered; Android throws
     * IllegalArgumentException when an unknown receiver is unregistered.
     */
    private boolean nfcReceiverRegistered;
    private BroadcastReceiver receiver;

    /**
     * Creates a range based opening trigger using {@link OpeningType#PROXIMITY}.
     *
     * @param context the android context.
     */
    public TapOpeningTrigger(Context context) {
        super(TIMEOUT, OpeningType.PROXIMITY, true);

        this.context = context;
    }

    @Override
    public OpeningTriggerAction onScanReceived(Reader r) {
        // Returning noOpening skips super entirely, so the range logic is not consulted for this
        // scan.
        if (isNfcPreferredAndEnabled(r)) {
            return OpeningTriggerAction.noOpening();
        }
        return super.onScanReceived(r);
    }

    @Override
    public void onCreate() {
        ReaderSettings deviceProperties = getDeviceHelper();
        // HCE requires both the hardware feature and the enabled service, and NFC counts as
        // enabled only on such devices.
        hceCapable = deviceProperties.hasHceFeature() && deviceProperties.isHceServiceEnabled();
        nfcEnabled = hceCapable && deviceProperties.isNfcAdapterEnabled();

        if (hceCapable) {
            receiver = new NfcReceiver();
            context.registerReceiver(receiver,
                new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
            nfcReceiverRegistered = true;
        }
        LOGGER.debug("TapOpeningTrigger nfc capable: {}, nfc enabled {}", hceCapable, nfcEnabled);
    }

    @Override
    public void onDestroy() {
        if (nfcReceiverRegistered) {
            context.unregisterReceiver(receiver);
            nfcReceiverRegistered = false;
        }
    }

    protected ReaderSettings getDeviceHelper() {
        if (deviceHelper == null) {
            deviceHelper = new DeviceProperties(context);
        }
        return deviceHelper;
    }

    @Override
    boolean isInRange(Reader r) {
        return r.isInProximityRange();
    }

    private boolean isNfcPreferredAndEnabled(Reader r) {
        // All four conditions must hold; for example, an HCE device with NFC on but a
        // non-interactive screen still opens over BLE.
        return hceCapable && nfcEnabled && r.isNfcTapPreferred() && PowerUtils
                .isScreenInteractive(context);
    }

    private class NfcReceiver extends BroadcastReceiver {

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onReceive(Context intentContext, Intent intent) {
            if (intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                // A missing extra defaults to STATE_OFF, which turns the NFC preference off;
                // transitional states such as turning on or off leave nfcEnabled unchanged.
                int state = intent
                    .getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                if (state == NfcAdapter.STATE_OFF) {
                    nfcEnabled = false;
                } else if (state == NfcAdapter.STATE_ON) {
                    nfcEnabled = true;
                }
            }
        }
    }

}
