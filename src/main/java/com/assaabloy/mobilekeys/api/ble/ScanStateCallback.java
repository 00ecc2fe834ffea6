/*
 * Forwards scan-state events from the shared application EventBus to one ScanStateListener.
 * registerReceiver stores the listener and subscribes this object to ScanStateEvent. onEvent then
 * maps each event type to the matching listener call, and unregisterReceiver clears the listener
 * and unsubscribes.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.EventReceiver;

import app.keys.EventBus;

public class ScanStateCallback implements EventReceiver {

    private final EventBus broadcaster;
    private ScanStateListener scanStateListener;

    public ScanStateCallback(Context context) {
        broadcaster = EventBus.getInstance(context.getApplicationContext());
    }

    @Override
    public void onEvent(Object event) {
        // Events that arrive before registration or after unregisterReceiver are dropped here.
        if (scanStateListener == null) {
            return;
        }
        // The cast relies on only ScanStateEvent being registered; an event of any other type
        // would throw ClassCastException.
        ScanStateEvent scanStateEvent = (ScanStateEvent) event;
        switch (scanStateEvent.getEventType()) {
            case SCANNING_STARTED:
                scanStateListener.onScanningStarted();
                return;
            case SCANNING_STOPPED:
                scanStateListener.onScanningStopped();
                return;
            default:
                break;
        }
    }

    public void registerReceiver(ScanStateListener scanStateListener) {
        this.scanStateListener = scanStateListener;
        broadcaster.register(this, ScanStateEvent.class);
    }

    public void unregisterReceiver() {
        this.scanStateListener = null;
        broadcaster.unregister(this, ScanStateEvent.class);
    }

}
