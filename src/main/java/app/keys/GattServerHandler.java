/*
 * Receives GATT server callbacks and, after calling the superclass, posts each event as a Runnable
 * on a TaskQueue so the GattPeripheral handles it there instead of inside the callback. Write
 * requests that need a response are answered at once with GATT_SUCCESS, echoing the written value,
 * through the server given to setServer, which therefore must be set before such a request
 * arrives.
 */
package app.keys;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothProfile;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GattServerHandler extends GattServerCallbackLogger {
    private final static Logger log2 = LoggerFactory.getLogger(GattServerHandler.class);
    /**
     * Held weakly, so this handler does not keep the queue alive.
     */
    private final WeakReference<TaskQueue> hostRef;
    private final GattPeripheral handler;
    private BluetoothGattServer server;

    public GattServerHandler(final TaskQueue host, final GattPeripheral gattPeripheral) {
        this.hostRef = new WeakReference<TaskQueue>(host);
        this.handler = gattPeripheral;
    }

    public void setServer(BluetoothGattServer server) {
        this.server = server;
    }

    @Override
    public void onConnectionStateChange(final BluetoothDevice device, final int status,
                                        final int newState) {
        // The superclass callback runs on the calling thread before the task is posted.
        super.onConnectionStateChange(device, status, newState);

        class ConnectionStateTask implements Runnable {
            @Override
            public void run() {
                // Only CONNECTED and DISCONNECTED reach the peripheral; CONNECTING and
                // DISCONNECTING are dropped.
                switch (newState) {
                    case BluetoothProfile.STATE_DISCONNECTED:
                        getHandler(GattServerHandler.this).onDeviceDisconnected(device);
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        getHandler(GattServerHandler.this).onDeviceConnected(device);
                        break;
                    default:
                    break;
                }
            }
        }
        hostRef.get().post(new ConnectionStateTask());

    }

    @Override
    public void onMtuChanged(final BluetoothDevice device, final int mtu) {
        class MtuChangedTask implements Runnable {
            @Override
            public void run() {
                getHandler(GattServerHandler.this).onMtuChanged(device, mtu);
            }
        }
        hostRef.get().post(new MtuChangedTask());
    }

    @Override
    public void onDescriptorWriteRequest(final BluetoothDevice device, final int requestId,
                                         final BluetoothGattDescriptor descriptor, boolean preparedWrite,
                                         boolean responseNeeded, int offset, final byte[] value) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
        // Only the standard enable and disable notification values post a task; any other value,
        // such as the indication value, is still acknowledged below.
        if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
            class SubscribeTask implements Runnable {
                @Override
                public void run() {
                    // Subscribing also marks the device ready, in that order, within one task.
                    getHandler(GattServerHandler.this).onSubscribed(device);
                    getHandler(GattServerHandler.this).onDeviceReady(device);
                }
            }
            hostRef.get().post(new SubscribeTask());
        } else if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value)) {
            class UnsubscribeTask implements Runnable {
                @Override
                public void run() {
                    getHandler(GattServerHandler.this).onUnsubscribed(device);
                }
            }
            hostRef.get().post(new UnsubscribeTask());
        }
        // Write response
        if (responseNeeded) {
            // The response goes out immediately with offset 0, without waiting for the posted task
            // to run.
            descriptor.setValue(value);
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                    0, value);
        }
    }

    @Override
    public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId,
                                             final BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                                             int offset, final byte[] value) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded,
                offset, value);
        class CharacteristicWriteTask implements Runnable {
            @Override
            public void run() {
                getHandler(GattServerHandler.this).onCharacteristicWritten(device, value);
            }
        }
        // The value array is handed to the peripheral as received, while the response below is
        // sent before the task runs.
        hostRef.get().post(new CharacteristicWriteTask());
        // Write response
        if (responseNeeded) {
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
        }
    }

    @Override
    public void onNotificationSent(final BluetoothDevice device, final int status) {
        super.onNotificationSent(device, status);
        class NotificationSentTask implements Runnable {
            @Override
            public void run() {
                // Only a successful send marks the device ready; a failed send posts a task that
                // does nothing.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    getHandler(GattServerHandler.this).onDeviceReady(device);
                }
            }
        }
        hostRef.get().post(new NotificationSentTask());

    }

    /**
     * Static accessor used by the local task classes to reach the peripheral.
     */
    public static GattPeripheral getHandler(GattServerHandler gattServerHandler) { return gattServerHandler.handler; }
}
