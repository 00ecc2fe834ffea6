/*
 * Chooses which BleGattSession implementation to build from the running platform level, passing
 * the same six arguments to each.
 */
package app.keys;

import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

public class GattConnectorFactory {

    public BleGattSession createConnector(Context context, TaskQueue taskQueue, Map<Integer, UuidPair> stateMap, SessionEventListener eventListener,
                                          TransportConfig transportConfig, TransportConfig.ConnectionState defaultConnectTiming) {
        // Picks the newest connector the running API level supports, checking from highest to
        // lowest; below 21 GattConnectorApi19 is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and above get the connector that passes transport and PHY flags when
            // connecting.
            return new GattConnectorApi26(context, taskQueue, stateMap, eventListener, transportConfig, defaultConnectTiming);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 to 25 use the base GattConnector, and API 21 to 22 use AndroidGattConnector.
            return new GattConnector(context, taskQueue, stateMap, eventListener, transportConfig, defaultConnectTiming);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AndroidGattConnector(context, taskQueue, stateMap, eventListener, transportConfig, defaultConnectTiming);
        } else {
            return new GattConnectorApi19(context, taskQueue, stateMap, eventListener, transportConfig, defaultConnectTiming);
        }
    }
}
