package com.assaabloy.mobilekeys.api.hce;

import android.content.Context;

import com.assaabloy.mobilekeys.api.EventReceiver;

import app.keys.EventBus;

/**
 * This class is used to communicate the connect status of the
 * application's HCE connection. In order to be notified about a HCE
 * connection state call {@link #registerReceiver(HceConnectionListener)} with
 * an implementation of {@link HceConnectionListener} with your callback code.
 * To stop receiving events, call {@link #unregisterReceiver()}.
 */
public class HceConnectionCallback implements EventReceiver {

    /**
     * Shared bus obtained from the application context, so this callback does not hold on to an
     * activity.
     */
    private final EventBus eventBus;
    private HceConnectionListener hceConnectionListener;

    public HceConnectionCallback(Context context) {
        Context appContext = context.getApplicationContext();
        eventBus = EventBus.getInstance(appContext);
    }

    @Override
    public void onEvent(Object eventObject) {
        // Events that arrive after unregisterReceiver cleared the listener are dropped here
        // instead of failing.
        if (hceConnectionListener == null) {
            return;
        }

        // The cast assumes only HceConnectionEvent is delivered, which holds because registration
        // is limited to that class.
        HceConnectionEvent event = (HceConnectionEvent) eventObject;

        switch (event.getEventType()) {
            case CONNECTION_OPENED:
                hceConnectionListener.onHceSessionOpened();
                break;

            case CONNECTION_CLOSED:
                hceConnectionListener.onHceSessionClosed(event.getStatus());
                break;

            case CONNECTION_INFO:
                hceConnectionListener.onHceSessionInfo(event.getInfo());
                break;
        }
    }

    /**
     * This call starts monitoring HCE connection callbacks through the specified
     * listener.
     *
     * @param listener  A listener that will receive callbacks
     */
    public void registerReceiver(HceConnectionListener listener) {
        // The listener is set before registering so no event can arrive while it is still null.
        this.hceConnectionListener = listener;
        eventBus.register(this, HceConnectionEvent.class);
    }

    /**
     * This call stops pushing callbacks through the listener passed to
     * {@link #registerReceiver(HceConnectionListener)} call.
     */
    public void unregisterReceiver() {
        // Clearing the listener first means a dispatch racing with unregister is ignored rather
        // than delivered.
        this.hceConnectionListener = null;
        eventBus.unregister(this, HceConnectionEvent.class);
    }

}
