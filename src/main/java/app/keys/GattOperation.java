/*
 * Runnable wrapper for one GATT step: run calls execute on the stored gatt and reports a
 * MobileKeysRuntimeException to callback.onGattError instead of throwing, while other exceptions
 * still propagate.
 */
package app.keys;

import android.bluetooth.BluetoothGatt;

public abstract class GattOperation implements Runnable {
    private final GattConnectionListener callback;
    private final BluetoothGatt gatt;

    public GattOperation(BluetoothGatt gatt, GattConnectionListener callback) {
        this.callback = callback;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        try {
            this.execute(this.gatt);
        } catch (MobileKeysRuntimeException e) {
            this.callback.onGattError(this.gatt, e);
        }

    }

    public abstract void execute(BluetoothGatt gatt) throws MobileKeysRuntimeException;
}
