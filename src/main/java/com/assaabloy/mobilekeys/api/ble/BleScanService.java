/*
 * Runs BLE scanning as a sticky Android service that runs either in the background or in the
 * foreground with a notification the caller supplies. The static start methods enable the service
 * component before starting it, and stopScanning stops the service before disabling the component
 * again. onStartCommand picks foreground or background from whether the start intent carries a
 * notification. The destroy and task-removed callbacks hand the service to an AlarmRestarter.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.keys.AlarmRestarter;
import keys.BaseService;

/**
 * @hide
 */
public final class BleScanService extends BaseService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BleScanService.class);
    private static final String FOREGROUND_NOTIFICATION = "ForegroundNotification";
    /**
     * A fixed id, so each foreground start replaces the same notification instead of adding
     * another.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 432;
    private final AlarmRestarter<BleScanService> persistentServiceHelper = new AlarmRestarter<>();

    public static void startScanning(Context context) {
        ServiceStartUtil.startBackground(context);
    }

    public static void stopScanning(Context context) {
        final Intent intent = new Intent(context, BleScanService.class);
        context.stopService(intent);
        AndroidComponentUtil.toggleComponent(context, BleScanService.class, false);
    }

    public static void startForegroundScanning(Context context, Notification notification) {
        ServiceStartUtil.startForeground(context, notification);
    }

    private static class ServiceStartUtil {
        static void startBackground(final Context context) {
            AndroidComponentUtil.toggleComponent(context, BleScanService.class, true);
            final Intent intent = new Intent(context, BleScanService.class);
            context.startService(intent);
        }

        static void startForeground(final Context context, final Notification notification) {
            AndroidComponentUtil.toggleComponent(context, BleScanService.class, true);
            final Intent intent = new Intent(context, BleScanService.class);
            intent.putExtra(FOREGROUND_NOTIFICATION, notification);
            // From Android O a background app must use startForegroundService, which then requires
            // the service to call startForeground promptly; onStartCommand does that when it finds
            // the notification extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent is null when the system recreates this sticky service after killing it, and
        // the foreground state is then left as it was.
        if (intent != null) {
            final Notification notification = intent.getParcelableExtra(FOREGROUND_NOTIFICATION);
            if (notification != null) {
                startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            } else {
                // A start without a notification, such as startScanning after foreground scanning,
                // demotes the service and removes its earlier notification.
                stopForeground(true);
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // this service is intended to stay around
        persistentServiceHelper.restart(this);
        super.onDestroy();
    }

    @Override
    public final void onTaskRemoved(final Intent rootIntent) {
        persistentServiceHelper.restartOnTaskRemoved(this);
        super.onTaskRemoved(rootIntent);
    }
}
