/*
 * Maps BleScanController's hooks onto the subclass's start, pause and capability methods, and
 * keeps the listener's start and stop notices balanced through the reported flag. The restarting
 * flag is set only while restart runs on the task queue. It keeps the pause inside a restart from
 * being reported as a stop. handleAdvertisement only attaches the listener; delivery happens when
 * the caller later runs dispatch.
 */
package app.keys;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

/**
 * The scan controller for the lock services of a scan configuration: it starts the scan when
 * Bluetooth allows, retrying every scan cleanup interval, stops it, and routes each advertisement
 * of a configured service to the listener.
 */
public abstract class BleScannerBase extends BleScanController {

    protected final TaskQueue taskQueue;
    protected final BleScanConfig config;
    private final BleScanListener listener;
    /**
     * True between a reported start and a reported stop.
     */
    private boolean reported;
    private boolean restarting;

    public BleScannerBase(Context context, TaskQueue taskQueue, BleScanListener listener, BleScanConfig config) {
        // The GATT settings use the first key of the configured lock service map, so an empty map
        // throws NoSuchElementException here.
        super(taskQueue, context,
                new GattSettings(config.lockServiceCodeUuids().keySet().iterator().next(), config.scanCleanupInterval()),
                listener);
        this.taskQueue = taskQueue;
        this.config = config;
        this.listener = listener;
    }

    public abstract boolean canScan();

    public abstract void pauseScanning();

    public abstract void suspendScanning();

    public abstract boolean stopScanInternal();

    public abstract boolean startScan();

    @Override
    public boolean canScanNow() {
        return canScan();
    }

    /**
     * The listener hears of the first start, not of the restarts that follow.
     */
    @Override
    public boolean tryStartScanNow() {
        final boolean started = startScan();
        if (started && !reported) {
            reported = true;
            notifyScanStarted();
        }
        return started;
    }

    @Override
    public boolean stopScanNow() {
        // Reports success after pausing, whatever the platform did.
        pauseScanning();
        if (!restarting && reported) {
            reported = false;
            notifyScanStopped();
        }
        return true;
    }

    /**
     * Stops the scan and starts it again with the current settings, on the task queue.
     */
    public void restartScan() {
        // Posted so that the flag is set and cleared on the task queue's thread, around restart.
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                restarting = true;
                restart();
                restarting = false;
            }
        });
    }

    public boolean isBluetoothEnabled() {
        return BleSupportHelper.isBleEnabled(getContext());
    }

    public boolean isScanActive() {
        return isScanning();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return getBluetoothManager().getAdapter();
    }

    /**
     * Routes an advertisement of one of the configured lock services to the listener.
     */
    public void handleAdvertisement(BleAdvertisement advertisement) {
        for (UuidPair uuidPair : config.lockServiceCodeUuids().values()) {
            // A null service UUID on the advertisement never matches. Matching more than one pair
            // just sets the same listener again.
            if (uuidPair.getServiceUuid().equals(advertisement.getServiceUuid())) {
                advertisement.setListener(listener);
            }
        }
    }
}
