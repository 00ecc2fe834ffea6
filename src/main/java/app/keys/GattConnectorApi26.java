/*
 * Variant of GattConnector whose connectGatt uses the platform overload that also takes transport
 * and PHY flags.
 */
package app.keys;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

@TargetApi(26)
public class GattConnectorApi26 extends GattConnector {

    public GattConnectorApi26(Context context, TaskQueue taskQueue, Map<Integer, UuidPair> stateMap, SessionEventListener eventListener,
                              TransportConfig transportConfig, TransportConfig.ConnectionState defaultConnectTiming) {
        super(context, taskQueue, stateMap, eventListener, transportConfig, defaultConnectTiming);
    }

    @Override
    public BluetoothGatt connectGatt(BluetoothDevice device, GattCallbackLogger gattLogger) {
        // Auto-connect, transport and PHY values all come from getConnectionOptions(), and
        // gattLogger is passed as the callback that receives GATT events.
        return device.connectGatt(getContext(), getConnectionOptions().autoConnect(), gattLogger, getConnectionOptions().transportFlags(), getConnectionOptions().physicalFlags());
    }
}
