/*
 * Scans for BLE advertisements through the platform LE scanner, filtered by the service UUIDs from
 * the configuration, and passes each result to handleAdvertisement through the task queue.
 * startScan picks a scan mode from the configured strategy and the readersInRange flag. It leaves
 * an active scan alone when that mode has not changed. onScanStarted and onScanStopped set that
 * flag, which scanModeFor reads, and then call restartScan. The one registered ScanCallbackImpl is
 * kept in scanCallback, because the same object must later be passed to stopScan.
 */
package app.keys;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScanner extends BleScannerBase implements ScanListener {

    private static final Logger
            logger = LoggerFactory.getLogger(BleScanner.class);

    /**
     * Set by onScanStarted and cleared by onScanStopped; in OPTIMIZE_POWER_CONSUMPTION mode it
     * chooses between balanced and low-power scanning.
     */
    private boolean readersInRange = false;
    /**
     * Mode computed for the most recent successful startScan, 0 before any; compared with the
     * newly computed mode to skip a redundant restart, and recorded even when the configuration
     * supplies its own ScanSettings.
     */
    private int lastScanMode;

    /**
     * Non-null while a scan started by startScan is registered; stopScan needs this same instance,
     * and stopScanInternal clears it after stopping.
     */
    private ScanCallback scanCallback;

    /**
     * Lower bounds of RSSI bands mapped to a score from 0 to 10; the Integer.MIN_VALUE key catches
     * every reading weaker than -70.
     */
    private static final NavigableMap<Integer, Integer> rssiToLevel = new TreeMap<>();

    static {
        rssiToLevel.put(-43, 10);
        rssiToLevel.put(-46, 9);
        rssiToLevel.put(-49, 8);
        rssiToLevel.put(-52, 7);
        rssiToLevel.put(-55, 6);
        rssiToLevel.put(-58, 5);
        rssiToLevel.put(-61, 4);
        rssiToLevel.put(-64, 3);
        rssiToLevel.put(-67, 2);
        rssiToLevel.put(-70, 1);
        rssiToLevel.put(Integer.MIN_VALUE, 0);
    }

    /**
     * Maps an RSSI value to a score between {@code 0} and {@code 10}.
     *
     * @param rssi the value to be converted into a score.
     * @return an int value between {@code 0} and {@code 10}.
     */
    public static int rssiToScore(int rssi) {
        // lowerEntry takes the greatest key strictly below rssi, so a boundary value falls into
        // the band beneath it: -50 finds -52 and scores 7, -43 finds -46 and scores 9, and only
        // readings above -43 score 10.
        return rssiToLevel.lowerEntry(rssi).getValue();
    }

    /**
     * A scan callback.
     */
    private class ScanCallbackImpl extends ScanCallback {

        /**
         * Instantiates the scan callback.
         */
        private ScanCallbackImpl() {
            super();
        }

        /**
         * Each result is wrapped in a Runnable and posted to the task queue instead of being
         * processed inside the scanner callback; the local class captures the result and both
         * timestamps.
         */
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {

            // Timestamps are taken when the callback arrives, not when the queued task later runs.
            // The second one is elapsed milliseconds since boot.
            final long timestampMillis = System.currentTimeMillis();
            final long elapsedMillis = SystemClock.elapsedRealtime();

            class ScanResultTask implements Runnable {

                @Override
                public void run() {
                    try {

                        BluetoothDevice device = result.getDevice();
                        // The advertisement is given the RSSI plus this score, so a reading of -50
                        // becomes -50 + 7 = -43.
                        int score = rssiToScore(result.getRssi());

                        BleAdvertisement advertisement = BleAdvertisement.create(
                                device.getAddress(),
                                result.getRssi() + score,
                                result.getScanRecord().getBytes(),
                                timestampMillis,
                                elapsedMillis);

                        // deliverResult only forwards to handleAdvertisement; dispatch is called
                        // on the advertisement afterwards, within the same task.
                        deliverResult(BleScanner.this, advertisement);
                        advertisement.dispatch();

                    } catch (SecurityException se) {
                        getLog();
                        se.getMessage();
                    }
                }
            }

            getCallbackRunner(BleScanner.this).post(new ScanResultTask());
        }

        /**
         * Sorts the batch in place by ascending RSSI, weakest first, then posts one task per
         * result in that order.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            getLog();
            results.size();
            Collections.sort(results, getRssiComparator());

            // One timestamp pair is taken for the whole batch, so every advertisement from it
            // carries the same times.
            final long timestampMillis = System.currentTimeMillis();
            final long elapsedMillis = SystemClock.elapsedRealtime();

            for (final ScanResult result : results) {
                class BatchResultTask implements Runnable {

                    @Override
                    public void run() {
                        try {

                            // Built the same way as a single result, with the RSSI plus its score
                            // as the signal value.
                            BleAdvertisement advertisement = BleAdvertisement
                                    .create(
                                            result.getDevice().getAddress(),
                                                    result.getRssi()
                                                    + rssiToScore(result.getRssi()),
                                                    result.getScanRecord().getBytes(),
                                                            timestampMillis, elapsedMillis);

                            deliverBatchResult(BleScanner.this, advertisement);
                            advertisement.dispatch();

                        } catch (SecurityException se) {
                            getLog();
                            se.getMessage();
                        }
                    }
                }

                getBatchCallbackRunner(BleScanner.this).post(new BatchResultTask());
            }
        }

        /**
         * A failed scan is answered only by calling restartScan; the error code is not acted on.
         */
        @Override
        public void onScanFailed(int errorCode) {
            getLog();
            Integer.valueOf(errorCode);
            restartScan();
        }

    }

    /**
     * Ascending by RSSI, so a result at -80 sorts before one at -50.
     */
    private static final Comparator<ScanResult> rssiComparator =
            new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult lhs, ScanResult rhs) {
                    return lhs.getRssi() - rhs.getRssi();
                }
            };

    /**
     * Instantiates the scanner.
     * 
     * @param context   the context
     * @param taskQueue the task queue to be used
     * @param listener  the scan listener
     * @param config    the scanner configuration
     */
    public BleScanner(Context context, TaskQueue taskQueue, BleScanListener listener,
            BleScanConfig config) {
        super(context, taskQueue, listener, config);
    }

    @Override
    public boolean canScan() {
        // True only when Bluetooth is on and no scan is already running.
        return isBluetoothEnabled() && !isScanActive();
    }

    @Override
    public void pauseScanning() {
        // Pausing and suspending both just stop the scan; nothing distinguishes them here.
        stopScanInternal();
    }

    @Override
    public void suspendScanning() {
        stopScanInternal();
    }

    @Override
    public boolean stopScanInternal() throws SecurityException {
        if (scanCallback != null) {
            BluetoothLeScanner bluetoothLeScanner = requireLeScanner();
            if (bluetoothLeScanner == null) {
                return true;
            }

            bluetoothLeScanner.stopScan(scanCallback);
            scanCallback = null;
        }
        return true;

    }

    @Override
    public boolean startScan() {
        try {
            // The mode is recomputed on every call from the current readersInRange value.
            int scanMode = scanModeFor(readersInRange);

            // An active scan in the same mode is kept and the call returns false; a mode change
            // falls through and replaces the scan.
            if (isScanActive() && scanMode == lastScanMode) {
                Integer.valueOf(lastScanMode);
                return false;
            }

            BluetoothLeScanner bluetoothLeScanner = getLeScanner();

            if (bluetoothLeScanner == null) {
                return false;
            }

            List<ScanFilter> filters = new ArrayList<>();

            Map<?, UuidPair> uuidPairs =
                    config.lockServiceCodeUuids();
            uuidPairs.keySet();
            Integer.valueOf(scanMode);

            // One builder serves every filter; each build() captures the service UUID set just
            // before it, giving one filter per UuidPair.
            ScanFilter.Builder builder = config.scanFilterBuilder();
            if (builder == null) {
                builder = new ScanFilter.Builder();
            }

            for (UuidPair uuidPair : uuidPairs.values()) {
                filters.add(builder.setServiceUuid(new ParcelUuid(uuidPair
                        .getServiceUuid())).build());
            }

            // Settings from the configuration take precedence; otherwise they are built from the
            // computed mode.
            ScanSettings scanSettings = config.scanSettings();
            if (scanSettings == null) {
                scanSettings = buildScanSettings(scanMode).build();
            }

            // The previous callback is stopped before a new one is registered, so a mode change
            // does not leave two scans delivering results.
            if (scanCallback != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
            scanCallback = new ScanCallbackImpl();

            bluetoothLeScanner.startScan(filters, scanSettings, scanCallback);
            // Recorded only after startScan returns without throwing.
            lastScanMode = scanMode;

            return true;
        } catch (SecurityException e) {
            e.getMessage();
            return false;
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    @Override
    public void onScanStopped() {
        readersInRange = false;
        restartScan();
    }

    @Override
    public void onScanStarted() {
        readersInRange = true;
        restartScan();
    }

    /**
     * Checks if readers are in range.
     *
     * @return true, if readers are in range
     */
    public boolean hasReadersInRange() {
        return readersInRange;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BluetoothLeScanner getLeScanner() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null) {
            return adapter.getBluetoothLeScanner();
        }
        return null;
    }

    /**
     * Returns the BLE scan mode used by the last started scan.
     *
     * @return the last scan mode
     */
    public int getLastScanMode() {
        return lastScanMode;
    }

    /**
     * Gets the le scanner.
     *
     * @return the le scanner
     */
    public BluetoothLeScanner requireLeScanner() {
        return getBluetoothAdapter().getBluetoothLeScanner();
    }

    /**
     * Builds the scan settings.
     *
     * @param scanMode the scan mode
     *
     * @return the scan settings builder.
     */
    public ScanSettings.Builder buildScanSettings(int scanMode) {
        // A report delay of 0 makes the platform deliver results one at a time through
        // onScanResult rather than in batches.
        return new ScanSettings.Builder().setScanMode(scanMode).setReportDelay(0L);
    }

    /**
     * Scan mode for.
     *
     * @return the int
     */
    private int scanModeFor(boolean readersInRange) {
        // Only OPTIMIZE_POWER_CONSUMPTION depends on readersInRange; performance mode always uses low
        // latency.
        switch (config.scanMode()) {
            case OPTIMIZE_PERFORMANCE:
                return ScanSettings.SCAN_MODE_LOW_LATENCY;
            case OPTIMIZE_POWER_CONSUMPTION:
                return readersInRange ? ScanSettings.SCAN_MODE_BALANCED : ScanSettings
                        .SCAN_MODE_LOW_POWER;
            // Any other configured mode throws; startScan catches this and returns false.
            default:
                throw new UnsupportedOperationException("Unsupported scan mode");
        }
    }

    /**
     * Static bridges used by the local Runnable classes; both the single-result and the batch path
     * end in handleAdvertisement.
     */
    public static void deliverResult(BleScanner bleScanner, BleAdvertisement advertisement) {
        bleScanner.handleAdvertisement(advertisement);
    }

    public static Logger getLog() {
        return logger;
    }

    public static TaskQueue
        getCallbackRunner(BleScanner bleScanner) {
        return bleScanner.taskQueue;
    }

    public static Comparator getRssiComparator() {
        return rssiComparator;
    }

    public static void deliverBatchResult(BleScanner bleScanner, BleAdvertisement advertisement) {
        bleScanner.handleAdvertisement(advertisement);
    }

    public static TaskQueue
        getBatchCallbackRunner(BleScanner bleScanner) {
        return bleScanner.taskQueue;
    }

}
