/*
 * Supplies BluetoothGattCallback handlers that turn each reported connection state and status code
 * into text through GattErrors. For service discovery, characteristic and descriptor reads and
 * writes, and MTU changes, it ends the session by throwing MobileKeysRuntimeException when the
 * status is not GATT_SUCCESS. The connection-state, characteristic-changed, reliable-write and
 * RSSI handlers only format text and never throw. A subclass that overrides one of the checked
 * handlers keeps the check only if it calls super.
 */
package app.keys;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.assaabloy.mobilekeys.api.ble.util.GattErrors;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GattCallbackLogger extends BluetoothGattCallback {

    private static final Logger log = LoggerFactory.getLogger(GattCallbackLogger.class);

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // This uses the connection-specific message lookup and makes no status check, so a failed
        // connection status does not throw here.
        String newStateStr = GattErrors.connectionStateToString(newState);
        String statusMsg = GattErrors.gattConnectionStatusToMessage(status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        String msg = GattErrors.gattStatusToMessage(status);
        checkGattStatus(status, "onServicesDiscovered");
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String charFormatted = characteristic.toString();
        String msg = GattErrors.gattStatusToMessage(status);

        checkGattStatus(status, "onCharacteristicRead");

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Writes render the characteristic value as hex, while reads and changes use
        // characteristic.toString().
        String charFormatted = HexUtils.toHex(characteristic.getValue());
        String msg = GattErrors.gattStatusToMessage(status);

        checkGattStatus(status, "onCharacteristicWrite");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String shorten = characteristic.toString();
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String descriptorFormatted = descriptor.toString();
        String msg = GattErrors.gattStatusToMessage(status);

        checkGattStatus(status, "onDescriptorRead");
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String descriptorFormatted = descriptor.toString();
        String msg = GattErrors.gattStatusToMessage(status);

        checkGattStatus(status, "onDescriptorWrite");

    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        String msg = GattErrors.gattStatusToMessage(status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        String msg = GattErrors.gattStatusToMessage(status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        String msg = GattErrors.gattStatusToMessage(status);

        checkGattStatus(status, "onMtuChanged");
    }

    /**
     * Any status other than GATT_SUCCESS ends the calling callback with an exception. The message
     * names the callback, the numeric status and its text, for example "Callback for onMtuChanged
     * reported with gatt failure status: 5, ..., closing session!".
     */
    private void checkGattStatus(int status, String callbackName) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String statusMsg = GattErrors.gattStatusToMessage(status);
            statusMsg = "Callback for "+callbackName+" reported with gatt failure status: " + status + ", " + statusMsg
                    + ", closing session!";

            throw new MobileKeysRuntimeException(statusMsg, false);
        }
    }

}
