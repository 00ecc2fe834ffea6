/*
 * Schedules BLE scan starts on a shared task queue and leaves the real start and stop of scanning
 * to subclasses through canScanNow, tryStartScanNow and stopScanNow. The start task, posted
 * through scheduleScan, either starts a scan and stores the outcome in the scanning flag, or posts
 * itself again after the configured scan interval. The finish task calls stopScanNow and clears
 * the flag even if stopping throws. The notify methods pass each event unchanged to the listener
 * given at construction.
 */
package app.keys;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls BLE scanning behavior.
 * <p>
 * Note: this is an abstract class. Subclasses provide the actual scanning.
 */
public abstract class BleScanController {

    private static final Logger LOG = LoggerFactory.getLogger(BleScanController.class); // NOSONAR
    private final Context context;
    private final GattSettings settings;
    private final ScanControllerListener listener;
    private final TaskQueue scheduler;
    /**
     * Both tasks are created once and kept, because stop() hands these same instances to the
     * scheduler to cancel or remove them.
     */
    private final Runnable startTask;
    private final Runnable finishTask;
    /**
     * Set from the return value of tryStartScanNow in the start task, and reset to false by the
     * finish task.
     */
    private boolean scanning = false;

    public BleScanController(TaskQueue scheduler, Context context, GattSettings settings, ScanControllerListener listener) {
        this.scheduler = scheduler;
        this.context = context;
        this.settings = settings;
        this.listener = listener;
        this.startTask = new ScanStartTask();
        this.finishTask = new ScanFinishTask();
    }

    public void start() {
        scheduleScan(0L);
    }

    public void restart() {
        // Pending start and finish tasks are dropped first, so only the newly posted start task
        // remains.
        stop();
        start();
    }

    public void stop() {
        scheduler.cancelTask(startTask);
        scheduler.removeAll(finishTask);
    }

    public void scheduleScan(long millis) {
        // The value goes to postAtTime unchanged: start() and startImmediately() pass 0, and the
        // start task's retries pass the scan interval.
        scheduler.postAtTime(startTask, millis);
    }

    public void startImmediately() {
        scheduleScan(0L);
    }

    private final class ScanStartTask implements Runnable {

        @Override
        public final void run() {
            // When a scan cannot start now, the start task posts itself again. With a scan
            // interval of 1000, a missing BLE permission gives 10000, and any other reason gives
            // 1000.
            if (canScanNow()) {
                scanning = tryStartScanNow();
            } else if (!BleSupportHelper.hasBlePermission(context)) {
                // without BLE permission, retry with a ten times longer interval
                scheduleScan(settings.getScanInterval() * 10L);
            } else {
                scheduleScan(settings.getScanInterval());
            }
        }
    }

    private final class ScanFinishTask implements Runnable {

        @Override
        public final void run() {
            try {
                // Any exception from stopScanNow is swallowed so the flag below is still cleared;
                // the boolean it returns is not used.
                stopScanNow();
            } catch (Exception err) { // NOSONAR
                // failures are ignored; the scanning flag is cleared regardless
            }
            scanning = false;
        }
    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE); // NOSONAR
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    // ---------- Abstract methods to implement ----------
    public abstract boolean canScanNow();

    /**
     * Returns whether a scan really started; the start task stores this as the scanning flag.
     */
    public abstract boolean tryStartScanNow();

    public abstract boolean stopScanNow();

    public void notifyScanStarted() {
        listener.notifyScanStarted();
    }

    public void notifyScanStopped() {
        listener.notifyScanStopped();
    }

    public void notifyScanFailed() {
        listener.notifyScanFailed();
    }

    public void notifyScanResult() {
        listener.notifyScanResult();
    }

    public void notifyReaderFound() {
        listener.notifyReaderFound();
    }

    public void notifyReaderLost() {
        listener.notifyReaderLost();
    }

    public GattSettings getSettings() {
        return settings;
    }

    public Context getContext() {
        return context;
    }

    // ---------- Getters ----------

    public static Logger getLogger() {
        return LOG;
    }
}
