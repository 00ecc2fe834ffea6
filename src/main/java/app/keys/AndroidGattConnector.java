/*
 * Connects to a BLE device and handles MTU and connection-priority requests on top of the
 * GattConnectorApi19 behaviour. The connect call and the MTU request both read the transport
 * options from getConnectionOptions. Before each MTU or priority request reaches BluetoothGatt,
 * the session state is set, so the state names the operation in progress. The MTU that the peer
 * settles on is later stored in the connection record.
 */
package app.keys;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.util.GattErrors;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BluetoothGatt.requestMtu and requestConnectionPriority exist only from API 21, so this class
 * should only be used on devices at that level or above.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AndroidGattConnector extends GattConnectorApi19 {

    private static final Logger LOG = LoggerFactory.getLogger(AndroidGattConnector.class);

    public AndroidGattConnector(Context context, TaskQueue taskQueue, Map<Integer, UuidPair> uuids,
                                SessionEventListener sessionEventListener, TransportConfig config, TransportConfig.ConnectionState connectionState) {
        super(context, taskQueue, uuids, sessionEventListener, config, connectionState);
    }

    @Override
    public BluetoothGatt connectGatt(BluetoothDevice device, GattCallbackLogger gattCallback) {
        // With autoConnect false, Android tries a direct connection that can time out. With true,
        // it waits and connects whenever the device becomes available.
        return device.connectGatt(getContext(), getConnectionOptions().autoConnect(), gattCallback);
    }

    @Override
    public boolean startMtuRequest(BluetoothGatt gatt) {
        // When MTU negotiation is on, the return value is whether the MTU request was started.
        if (getConnectionOptions().shouldNegotiateMtu()) {
            // MAX_MTU (517) is the largest ATT MTU a BLE link can negotiate; the peer may settle on a
            // smaller value, which arrives in onMtuChanged.
            setState(SessionState.REQUESTING_MTU_UPDATE);
            return gatt.requestMtu(MAX_MTU);
        } else {
            return false;
        }
    }

    @Override
    public void requestConnectionPriority(BluetoothGatt gatt, int priority) {
        // PRIORITY_LOW (-1) means keep the link's current priority: neither the state nor the link
        // changes. BALANCED (0) and HIGH (1) match the values of BluetoothGatt's
        // CONNECTION_PRIORITY_BALANCED and CONNECTION_PRIORITY_HIGH.
        if (priority != TransportConfig.PRIORITY_LOW) {
            GattErrors.connectionPriorityToString(priority);

            setState(SessionState.REQUEST_CONNECTION_PRIORITY);
            gatt.requestConnectionPriority(priority);
        }
    }

    @Override
    public void onMtuChanged(int mtu) {
        // Stores the value the peer agreed to, which can be lower than the MTU that was requested.
        getConnectionRecord().setMtu(mtu);
    }
}
