/*
 * Opens a GATT connection on API 23 and later, passing the inherited connection options'
 * auto-connect setting and transport flags to BluetoothDevice.connectGatt.
 */
package app.keys;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

/**
 * Just calls connectGatt.
 */
@TargetApi(23)
public class GattConnector extends AndroidGattConnector {

    public GattConnector(
            Context context,
            TaskQueue taskQueue,
            Map<Integer, UuidPair> characteristics,
            SessionEventListener listener,
            TransportConfig config,
            TransportConfig.ConnectionState connectTiming) {
        super(context, taskQueue, characteristics, listener, config, connectTiming);
    }

    @Override
    public BluetoothGatt connectGatt(BluetoothDevice device, GattCallbackLogger callback) {
        // The connectGatt overload that takes a transport argument exists only from API 23, which
        // matches the class's target level.
        return device.connectGatt(getContext(), getConnectionOptions().autoConnect(), callback, getConnectionOptions().transportFlags());
    }
}
