package com.assaabloy.mobilekeys.api.ble.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A receiver that is used to listen to changes in the Android screen state In
 * other words if the screen is turning off or on.
 *
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {

    /**
     * The callbacks run from onReceive, on the thread that delivers the broadcast.
     */
    public interface ScreenOnOffListener {
        void onScreenOn();

        void onScreenOff();
    }

    // The listener that will be used to handle events and notifications
    private final ScreenOnOffListener listener;
    private final Context context;
    /**
     * Tracks registration so that repeated register or unRegister calls do nothing.
     */
    private boolean registered;

    public ScreenOnOffReceiver(ScreenOnOffListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Only the two screen actions from getFilter are handled. Any other action is ignored.
     */
    public void onReceive(Context context, Intent intent) {
        // If SCREEN_ON receiver is triggered
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

            listener.onScreenOn();
        }
        // If SCREEN_OFF receiver is triggered
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            listener.onScreenOff();
        }
    }

    public IntentFilter getFilter() {
        // Register for screen on and off events
        IntentFilter screenOnOffFilter = new IntentFilter();

        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);

        return screenOnOffFilter;
    }

    public void register() {

        if (!registered) {
            // The flag is set before the call, so it stays true even if registration throws.
            registered = true;
            try {
                context.registerReceiver(this, getFilter());
            } catch (IllegalArgumentException exc) {
                // Registration failure is ignored
            }
        }
    }

    /**
     * Safe to call even if register was never called, because the flag guards the unregister call.
     */
    public void unRegister() {

        if (registered) {
            // The flag is cleared first, so a later register call will try again whatever this
            // call's outcome.
            registered = false;
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException exc) {
                // Was already unregistered
            }
        }
    }
}
