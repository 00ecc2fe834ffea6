/*
 * Reports whether a permission is granted, using checkSelfPermission on API level M and later and
 * checkCallingOrSelfPermission on older releases.
 */
package app.keys;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil {

    @TargetApi(Build.VERSION_CODES.M)
    public static final boolean hasPermission(Context context, String uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                context.checkSelfPermission(uri) == PackageManager.PERMISSION_GRANTED :
                context.checkCallingOrSelfPermission(uri) == PackageManager.PERMISSION_GRANTED;
    }
}
