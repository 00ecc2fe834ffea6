/*
 * Builds a GattPeripheral on API 21 and above; on older releases it throws IllegalStateException,
 * with a message built from a field name read from VERSION_CODES by reflection.
 */
package app.keys;

import android.content.Context;
import android.os.Build;

public class GattServerFactory {

    public BleSessionBase createServer(TaskQueue taskQueue, Context context, BleSessionListener sessionListener, GattSettings gattSettings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new GattPeripheral(taskQueue, context, sessionListener, gattSettings);
        } else {
            String codename = Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT + 1].getName();
            throw new IllegalStateException(String.format("Being GATT server is not supported on %s", codename));
        }
    }

}
