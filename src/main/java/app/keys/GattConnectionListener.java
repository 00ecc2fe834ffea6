package app.keys;

import android.bluetooth.BluetoothGatt;

/**
 * Receives GATT failures, with the client instance and the exception raised for it.
 */
public interface GattConnectionListener {

    /**
     * Called on a Gatt error.
     *
     * @param gatt the client instance
     * @param exception exception encountered
     */
    void onGattError(BluetoothGatt gatt, MobileKeysRuntimeException exception);


}
