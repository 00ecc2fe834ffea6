/*
 * Moves each GATT client callback off the thread that delivers it and onto the TaskQueue, so the
 * session handles connection changes, discovery, subscription, writes, notifications and MTU
 * changes one at a time, in arrival order. Inside each queued operation the logger's check runs
 * before the session step, so a check that throws keeps that step from running.
 */
package app.keys;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.assaabloy.mobilekeys.api.ble.SessionState;

/**
 * The GATT client callback of a session. Each callback is posted to the task queue as a
 * {@link GattOperation}: the status check of {@link GattCallbackLogger}, then the session's step.
 * A failure of either goes to the session's {@link GattConnectionListener#onGattError}.
 */
public class SessionGattCallback extends GattCallbackLogger {

    /**
     * Every callback of this session goes through this queue; no session method is called directly
     * from a callback.
     */
    private final TaskQueue taskQueue;
    private final BleGattSession session;

    public SessionGattCallback(TaskQueue taskQueue, BleGattSession session) {
        this.taskQueue = taskQueue;
        this.session = session;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        taskQueue.post(new GattOperation(gatt, session) {
            @Override
            public void execute(BluetoothGatt gatt) {
                // SessionGattCallback.super reaches GattCallbackLogger's version from inside the
                // anonymous class. The gatt used here is the execute parameter, which shadows the
                // callback's own.
                SessionGattCallback.super.onConnectionStateChange(gatt, status, newState);
                session.onConnectionStateChange(gatt, status, newState);
            }
        });
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        taskQueue.post(new GattOperation(gatt, session) {
            @Override
            public void execute(BluetoothGatt gatt) {
                SessionGattCallback.super.onServicesDiscovered(gatt, status);
                session.onServicesDiscovered(gatt, status);
            }
        });
    }

    /**
     * A written notification descriptor means the phone is subscribed: the exchange can start.
     */
    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        taskQueue.post(new GattOperation(gatt, session) {
            @Override
            public void execute(BluetoothGatt gatt) {
                SessionGattCallback.super.onDescriptorWrite(gatt, descriptor, status);
                // The state is set before onNotificationReady, so the session already counts as
                // subscribed when that call runs.
                session.setState(SessionState.SUBSCRIBED);
                session.onNotificationReady(gatt);
            }
        });
    }

    /**
     * Each written fragment lets the next one go.
     */
    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        taskQueue.post(new GattOperation(gatt, session) {
            @Override
            public void execute(BluetoothGatt gatt) {
                SessionGattCallback.super.onCharacteristicWrite(gatt, characteristic, status);
                // Write completions enter the session through the same onNotificationReady as a
                // finished subscription.
                session.onNotificationReady(gatt);
            }
        });
    }

    /**
     * The value is taken at once, before the next notification replaces it.
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        taskQueue.post(new GattOperation(gatt, session) {
            @Override
            public void execute(BluetoothGatt gatt) {
                // No logger check runs here, since this callback carries no status.
                session.onCharacteristicChanged(gatt, value);
            }
        });
    }

    @Override
    public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
        taskQueue.post(new GattOperation(gatt, session) {
            @Override
            public void execute(BluetoothGatt gatt) {
                SessionGattCallback.super.onMtuChanged(gatt, mtu, status);
                session.onMtuChanged(gatt, mtu, status);
            }
        });
    }
}
