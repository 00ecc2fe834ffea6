/*
 * Forwards an SDK card event to the logging listener only when the EventThrottleLoader built for
 * this application id contains it; every other event stops here.
 */
package keys;

import android.content.Context;

import app.keys.CardEvent;
import app.keys.DeviceProperties;
import app.keys.EventThrottleLoader;
import app.keys.LoggingEventListener;

/**
 * Receives the SDK's events. Only the events named in the statistics server's event list (the
 * built-in names until it answers) go on to the logging listener, which keeps nothing: the tree
 * has no upload format for them.
 */
public class EventManager extends LoggingEventListener {

    private final EventThrottleLoader eventThrottleLoader;

    public EventManager(Context context, DeviceProperties deviceProperties, NetworkStateChecker networkStateChecker,
            String applicationId) {
        this.eventThrottleLoader = new EventThrottleLoader(context, applicationId);
    }

    @Override
    public void reportStatus(CardEvent event) {
        // Events missing from the list are dropped without reaching the parent.
        if (eventThrottleLoader.containsEvent(event)) {
            super.reportStatus(event);
        }
    }
}
