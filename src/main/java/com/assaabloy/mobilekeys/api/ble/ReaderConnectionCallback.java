package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.EventReceiver;

import app.keys.EventBus;
import keys.ReaderConnectionEvent;

/**
 * Use this class to register a {@link ReaderConnectionListener} to
 * receive callbacks on opened, failed or closed reader connections.
 */
public class ReaderConnectionCallback implements EventReceiver {

    private final EventBus broadcaster;
    private ReaderConnectionListener readerConnectionListener;


    public ReaderConnectionCallback(Context context) {
        // Uses the application context so the bus does not hold on to an Activity.
        this.broadcaster = EventBus.getInstance(context.getApplicationContext());
    }


    @Override
    public void onEvent(Object event) {
        // Events arriving after unregisterReceiver, or before registration, are dropped.
        if (readerConnectionListener == null) {
            return;
        }

        // Assumes the bus delivers only ReaderConnectionEvent here, which registration by class
        // gives; any other type would throw ClassCastException.
        ReaderConnectionEvent readerConnectionEvent = (ReaderConnectionEvent) event;

        switch (readerConnectionEvent.getEventType()) {
            case CONNECTION_OPENED:
                // CONNECTION_CLOSED passes the opening result, while the opened and failed events
                // pass the opening type instead.
                readerConnectionListener.onReaderConnectionOpened(readerConnectionEvent.getReader(), readerConnectionEvent.getOpeningType());
                break;
            case CONNECTION_CLOSED:
                readerConnectionListener.onReaderConnectionClosed(readerConnectionEvent.getReader(), readerConnectionEvent.getOpeningResult());
                break;
            case CONNECTION_FAILED:
                readerConnectionListener.onReaderConnectionFailed(readerConnectionEvent.getReader(), readerConnectionEvent.getOpeningType(), readerConnectionEvent.getOpeningStatus());
                break;
        }
    }

    /**
     * Used to register a listener for reader connection callbacks.
     *
     * @param readerConnectionListener Listener to handle callbacks
     */
    public void registerReceiver(ReaderConnectionListener readerConnectionListener) {
        // The listener is set before registering, so the first delivered event already finds it.
        this.readerConnectionListener = readerConnectionListener;
        broadcaster.register(this, ReaderConnectionEvent.class);
    }


    /**
     * Used to unregister the ReaderConnectionListener for reader connection callbacks.
     */
    public void unregisterReceiver() {
        this.readerConnectionListener = null;
        broadcaster.unregister(this, ReaderConnectionEvent.class);
    }

}
