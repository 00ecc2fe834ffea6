package app.keys;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared state for a BLE session: scheduler, key store, GATT queue and context. Each of its two
 * tasks only calls one of the abstract readiness checks.
 */
public abstract class BleSessionBase {

    private static final Logger log = LoggerFactory.getLogger(BleSessionBase.class);

    private final Context context;

    private final TaskQueue scheduler;
    private final BleSessionListener keyStore;
    private final GattQueue gattQueue;

    private final Runnable disconnectTask;
    private final Runnable reconnectTask;

    public BleSessionBase(TaskQueue scheduler, Context context, BleSessionListener keyStore, GattQueue gattQueue) {
        this.scheduler = scheduler;
        this.context = context;
        this.keyStore = keyStore;
        this.gattQueue = gattQueue;
        // Each task is created once, so the same instance that is posted is the one later passed
        // to cancelTask and removeAll.
        this.disconnectTask = new DisconnectTask();
        this.reconnectTask = new ReconnectTask();
    }

    public abstract boolean isReadyToConnect();
    public abstract boolean isConnecting();
    public abstract void setConnected(boolean isConnected);
    public abstract boolean writeCharacteristic(String characteristic, byte[] data);

    public void postConnect() {
        scheduler.postAtTime(disconnectTask, 0L);
    }

    /**
     * Cancels the pending disconnect task and drops every queued reconnect task. Nothing new is
     * posted.
     */
    public void rescheduleReconnect() {
        scheduler.cancelTask(disconnectTask);
        scheduler.removeAll(reconnectTask);
    }

    public void startConnecting() {
        postConnect();
    }

    public void restartSession() {
        rescheduleReconnect();
    }

    /**
     * Order matters: pending tasks are cleared first, so the fresh post is not cancelled again
     * straight away.
     */
    public void resetSession() {
        rescheduleReconnect();
        postConnect();
    }

    public TaskQueue getScheduler() {
        return scheduler;
    }

    public BleSessionListener getKeyStore() { return keyStore; }

    public Context getContext() {
        return context;
    }

    public GattQueue getGattQueue() {
        return gattQueue;
    }

    private final class DisconnectTask implements Runnable {

        @Override
        public final void run() {
            isReadyToConnect();
        }

    }

    private final class ReconnectTask implements Runnable {

        @Override
        public final void run() {
            isConnecting();
        }

    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }


}
