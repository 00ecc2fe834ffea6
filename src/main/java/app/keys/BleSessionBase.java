/*
 * Holds the context, task queue, listener and GATT settings for a BLE session, and wraps the
 * abstract startGattServer and stopGattServer in Runnables so they can be queued. postConnect,
 * startConnecting and resetSession post the start task with time 0L. cancelPendingTasks removes
 * queued tasks, and restartSession does only that. Subclasses supply the server itself, the
 * connection flag and characteristic writes.
 */
package app.keys;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared state for a BLE session: scheduler, listener, GATT settings and context. Each of its two
 * tasks only calls one of the abstract server start/stop methods.
 */
public abstract class BleSessionBase {

    private static final Logger log = LoggerFactory.getLogger(BleSessionBase.class);

    private final Context context;

    private final TaskQueue scheduler;
    private final BleSessionListener listener;
    private final GattSettings gattSettings;

    /**
     * These are created once in the constructor, so cancelTask and removeAll receive the same
     * objects that postConnect handed to the queue.
     */
    private final Runnable startServerTask;
    private final Runnable stopServerTask;

    public BleSessionBase(TaskQueue scheduler, Context context, BleSessionListener listener, GattSettings gattSettings) {
        this.scheduler = scheduler;
        this.context = context;
        this.listener = listener;
        this.gattSettings = gattSettings;
        this.startServerTask = new StartServerTask();
        this.stopServerTask = new StopServerTask();
    }

    public abstract boolean startGattServer();
    public abstract boolean stopGattServer();
    public abstract void setConnected(boolean isConnected);
    public abstract boolean writeCharacteristic(String characteristic, byte[] data);

    public void postConnect() {
        scheduler.postAtTime(startServerTask, 0L);
    }

    /**
     * Cancels the pending start-server task and drops every queued stop-server task. Nothing new is
     * posted.
     */
    public void cancelPendingTasks() {
        scheduler.cancelTask(startServerTask);
        scheduler.removeAll(stopServerTask);
    }

    public void startConnecting() {
        postConnect();
    }

    public void restartSession() {
        cancelPendingTasks();
    }

    /**
     * This cancels before posting, so an earlier queued start task is dropped before the new one
     * is added.
     */
    public void resetSession() {
        cancelPendingTasks();
        postConnect();
    }

    public TaskQueue getScheduler() {
        return scheduler;
    }

    public BleSessionListener getListener() { return listener; }

    public Context getContext() {
        return context;
    }

    public GattSettings getGattSettings() {
        return gattSettings;
    }

    private final class StartServerTask implements Runnable {

        @Override
        public final void run() {
            startGattServer();
        }

    }

    private final class StopServerTask implements Runnable {

        @Override
        public final void run() {
            stopGattServer();
        }

    }

    /**
     * This fetches the manager from the stored context on every call instead of keeping it.
     */
    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }


}
