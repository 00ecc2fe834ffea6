package com.assaabloy.mobilekeys.api;

/**
 * Interface for handling events from the API.
 *
 */
public interface EventReceiver {

    /**
     * Fired when an event occurs
     * @param event the event
     */
    void onEvent(Object event);

}
