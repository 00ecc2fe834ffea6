/*
 * The server-side counterpart of the client callback class. Connection-state, service-added,
 * notification-sent and connection-update events turn their status codes into text through
 * GattErrors. Characteristic and descriptor read and write requests and execute-write requests
 * have empty bodies. None of these handlers throws or calls sendResponse.
 */
package app.keys;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import com.assaabloy.mobilekeys.api.ble.util.GattErrors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GattServerCallbackLogger extends BluetoothGattServerCallback {

    private static final Logger log = LoggerFactory.getLogger(GattServerCallbackLogger.class);

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // This reads the remote device address alongside the state and status text.
        String address = device.getAddress();
        String newStateStr = GattErrors.connectionStateToString(newState);
        String statusMsg = GattErrors.gattConnectionStatusToMessage(status);
    }

    /**
     * The body is empty, so no response is sent for read requests here. A subclass that must
     * answer read or write requests has to override these handlers.
     */
    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {

    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        String msg = GattErrors.gattStatusToMessage(status);
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {

    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        String msg = GattErrors.gattStatusToMessage(status);
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

    }

    public void onConnectionUpdate(BluetoothDevice device, int interval, int latency, int timeout, int status) {
        String msg = GattErrors.gattStatusToMessage(status);
    }
}
