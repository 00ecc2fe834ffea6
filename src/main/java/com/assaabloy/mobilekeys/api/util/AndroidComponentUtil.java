/*
 * Static helpers over the Android package and activity managers: they enable or disable one of the
 * calling app's components, read back whether it is explicitly enabled, and check whether a
 * service of a given class is running. Each component is built from the caller's context, so the
 * methods act on that context's own package.
 */
package com.assaabloy.mobilekeys.api.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidComponentUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(AndroidComponentUtil.class);

    public static void toggleComponent(Context context, Class component, boolean enable) {
        ComponentName cn = new ComponentName(context, component);
        // The flag only ever chooses ENABLED or DISABLED, never the manifest default.
        // DONT_KILL_APP keeps the app process alive while the setting changes.
        context.getPackageManager().setComponentEnabledSetting(
                cn,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isComponentEnabled(Context context, Class component) {
        ComponentName cn = new ComponentName(context, component);
        // Only an explicit ENABLED setting counts. A component still at
        // COMPONENT_ENABLED_STATE_DEFAULT returns false here, even if its manifest enables it.
        return context.getPackageManager().getComponentEnabledSetting(cn)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static boolean isServiceRunning(Context context, Class aClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. Matching compares fully qualified
        // class names only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (aClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
