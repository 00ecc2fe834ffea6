package com.assaabloy.mobilekeys.api.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various helpers regarding the availability of Bluetooth Low Energy support, hardware and software.
 */
public final class BleSupportHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(BleSupportHelper.class);

    private BleSupportHelper() { }

    /**
     * Returns true if the OS supports BLE, false otherwise.
     */
    public static boolean osSupportsBle() {
        // JELLY_BEAN_MR2 (API 18) is the first Android release with the BLE APIs.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Returns true if the hardware supports BLE, false otherwise.
     * @param context An Android context.
     */
    public static boolean hardwareSupportsBle(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns true if both the OS and hardware supports BLE.
     * @param context An Android context.
     */
    public static boolean supportsBle(final Context context) {
        final boolean osSupportsBle = osSupportsBle();
        final boolean hardwareSupportsBle = hardwareSupportsBle(context);
        return osSupportsBle && hardwareSupportsBle;
    }

    public static boolean isBleEnabled(final Context context) {
        try {
            // isEnabled needs the BLUETOOTH permission. Without it the method returns false rather
            // than calling the adapter, and a SecurityException also yields false.
            if (hasPermission(context, Manifest.permission.BLUETOOTH)) {
                BluetoothAdapter btAdapter = null;
                // BluetoothManager exists only from API 18. Older releases fall back to the
                // default adapter.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    final BluetoothManager btManager =
                            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    btAdapter = btManager.getAdapter();
                } else {
                    btAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                // The adapter is null on devices without Bluetooth.
                return btAdapter != null && btAdapter.isEnabled();
            } else {
                return false;
            }
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     *
     * @param context An Android context.
     * @return True if it has Gyro, false otherwise.
     */
    public static boolean supportsGyro(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    /**
     *
     * @param context Android context
     * @return True if app has all permission needed, False otherwise
     */
    public static boolean hasBlePermission(final Context context) {
        boolean hasPermission = true;
        // Either location permission is enough, but both Bluetooth permissions are required. The
        // &= does not short-circuit, so every check runs.
        hasPermission &= hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        hasPermission &= hasPermission(context, Manifest.permission.BLUETOOTH);
        hasPermission &= hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
        return hasPermission;
    }

    /**
     * Returns -1 when there is no adapter, otherwise a BluetoothAdapter STATE_ value.
     */
    public static int getBleAdapterState(final Context context) {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            return -1;
        } else {
            return adapter.getState();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressWarnings("deprecation")
    public static final boolean hasPermission(final Context context, final String permission) {
        // checkSelfPermission exists only from API 23. The older call also succeeds when the
        // calling IPC process holds the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
