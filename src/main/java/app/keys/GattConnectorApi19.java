/*
 * BLE GATT session for API 19. It opens a connection with the session's autoConnect option, then
 * clears the device's service cache by calling BluetoothGatt refresh through reflection. Here, MTU
 * requests, MTU changes and connection priority requests do nothing.
 */
package app.keys;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(19)
public class GattConnectorApi19 extends BleGattSession {

    private static final Logger LOG = LoggerFactory.getLogger(AndroidGattConnector.class);

    public GattConnectorApi19(Context context, TaskQueue taskQueue, Map<Integer, UuidPair> uuidPairs,
                              SessionEventListener listener, TransportConfig config, TransportConfig.ConnectionState timing) {
        super(context, taskQueue, uuidPairs, listener, config, timing);
    }

    /**
     * Always returns false in this implementation.
     */
    @Override
    public boolean startMtuRequest(BluetoothGatt gatt) {
        // No MTU request is started here; the GATT cache refresh is done in connectGatt.
        return false;
    }

    /**
     * Obtain and refresh a GATT connection.
     */
    @Override
    public BluetoothGatt connectGatt(BluetoothDevice dev, GattCallbackLogger gattCallback) {
        // autoConnect comes from getConnectionOptions, and gattCallback receives the GATT events
        // of this connection.
        BluetoothGatt ret = dev.connectGatt(getContext(), getConnectionOptions().autoConnect(),
                gattCallback);
        // Clears the device's cached GATT services right after connecting so service discovery
        // does not reuse stale entries.
        refreshGattCache(ret);

        return ret;
    }

    /**
     * No-op in this implementation.
     */
    @Override
    public void onMtuChanged(int mtu) {}

    /**
     * Calls the hidden BluetoothGatt#refresh() through reflection; failures are ignored.
     */
    private void refreshGattCache(BluetoothGatt gatt) {
        // If connectGatt returned null, getClass throws NullPointerException, which the catch
        // absorbs; connectGatt then returns that null.
        try {
            // refresh is not public API, so it is looked up by name at runtime; if it is absent,
            // getMethod throws and the catch ignores it.
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                // invoke runs refresh on this gatt, and its return value is discarded.
                localMethod.invoke(gatt);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * No-op in this implementation.
     */
    @Override
    public void requestConnectionPriority(BluetoothGatt gatt, int mode) {
    }
}
