/*
 * Forwards Bluetooth adapter on and off broadcasts to a listener, registering itself with the
 * context given at construction. The registered flag makes register and unRegister idempotent, so
 * repeated calls neither register twice nor unregister a receiver that is not registered.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothStateChangeReceiver extends BroadcastReceiver {

    public interface BluetoothStateChangedListener {
        /**
         * Called when bluetooth is enabled.
         */
        void onBluetoothEnabled();

        /**
         * Called when bluetooth is disabled.
         */
        void onBluetoothDisabled();
    }

    private final BluetoothStateChangedListener listener;
    private final Context context;
    private boolean registered;

    public BluetoothStateChangeReceiver(final BluetoothStateChangedListener listener, final Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only the final STATE_ON and STATE_OFF values notify the listener; transitional states
        // are ignored, and so is a missing extra, which reads as -1.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
            listener.onBluetoothEnabled();
        } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
            listener.onBluetoothDisabled();
        }
    }

    private IntentFilter getFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    public void register() {
        if (!registered) {
            // The flag is set before registering, so an IllegalArgumentException from the context
            // is ignored and the receiver still counts as registered.
            registered = true;
            try {
                context.registerReceiver(this, getFilter());
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public void unRegister() {
        if (registered) {
            registered = false;
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
