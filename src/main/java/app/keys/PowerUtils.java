/*
 * Reports whether the device is interactive. It uses PowerManager.isInteractive on API 20
 * (KITKAT_WATCH) and later, and the older isScreenOn before that.
 */
package app.keys;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public final class PowerUtils {

    private PowerUtils() {
    }

    public static boolean isScreenInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        }
        return powerManager.isScreenOn();
    }


}
