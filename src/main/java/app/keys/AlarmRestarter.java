/*
 * Restarts a service by building an explicit Intent for the service's own class and package,
 * wrapping it in a one-shot PendingIntent and setting a wakeup alarm one minute ahead. restart and
 * restartOnTaskRemoved both go through scheduleAlarm.
 */
package app.keys;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules a one-shot alarm that starts the given service again after a delay.
 */
public class AlarmRestarter<T extends Service> {

    /**
     * 1000 ms times 60 gives 60000 ms, so the alarm is one minute away.
     */
    private static final int RESTART_DELAY_MS = 1000 * 60;
    private int requestCode = 99;

    public AlarmRestarter(){
    }

    public AlarmRestarter(int requestCode) {
        this.requestCode = requestCode;
    }

    public void restart(T service) {
        scheduleAlarm(service);
    }

    public void restartOnTaskRemoved(T service) {
        scheduleAlarm(service);
    }

    private void scheduleAlarm(T service) {
        Intent intent = new Intent(service.getApplicationContext(), service.getClass());
        intent.setPackage(service.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // PendingIntents with equal intents and request codes are the same PendingIntent, so
        // instances built with different request codes keep separate alarms.
        PendingIntent pendingIntent = PendingIntent.getService(service, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device
        // when the alarm is due.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RESTART_DELAY_MS, pendingIntent);
    }
}
