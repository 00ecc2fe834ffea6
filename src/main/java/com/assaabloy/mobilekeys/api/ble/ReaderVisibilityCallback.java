package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.EventReceiver;

import app.keys.EventBus;

/**
 * Use this class to register a {@link ReaderVisibilityListener} to
 * receive callbacks from appeared, changed or disappeared reader objects.
 */
public class ReaderVisibilityCallback implements EventReceiver {

    private final EventBus broadcaster;
    private ReaderVisibilityListener readerVisibilityListener;


    public ReaderVisibilityCallback(Context context) {
        // Uses the application context so the bus does not hold on to an Activity.
        this.broadcaster = EventBus.getInstance(context.getApplicationContext());
    }


    @Override
    public void onEvent(Object event) {
        // Events arriving before registration or after unregisterReceiver are dropped.
        if (readerVisibilityListener == null) {
            return;
        }

        // Relies on registration by class, so only ReaderVisibilityEvent is delivered.
        ReaderVisibilityEvent readerVisibilityEvent = (ReaderVisibilityEvent) event;

        switch (readerVisibilityEvent.getEventType()) {
            case READER_APPEARED:
                readerVisibilityListener.onReaderAppeared(readerVisibilityEvent.getReader());
                break;
            case READER_DISAPPEARED:
                readerVisibilityListener.onReaderDisappeared(readerVisibilityEvent.getReader());
                break;
            case READER_UPDATED:
                readerVisibilityListener.onReaderUpdated(readerVisibilityEvent.getReader());
                break;
        }
    }

    /**
     * Used to register a ReaderVisibilityListener to get callbacks about reader appearances,
     * updates and disappearances.
     *
     * @param readerVisibilityListener Callback interface for reader visibilities
     */
    public void registerReceiver(ReaderVisibilityListener readerVisibilityListener) {
        // The listener is set before registering, so no event finds it null once the bus starts
        // delivering.
        this.readerVisibilityListener = readerVisibilityListener;
        broadcaster.register(this, ReaderVisibilityEvent.class);
    }


    /**
     * Used to unregister the ReaderVisibilityListener for visibility callbacks.
     */
    public void unregisterReceiver() {
        this.readerVisibilityListener = null;
        broadcaster.unregister(this, ReaderVisibilityEvent.class);
    }

}
