/*
 * Implements every card event callback with bodies that only evaluate values, such as the event
 * type label or the boxed status, and then discard them. None of the callbacks produces output or
 * changes any state.
 */
package app.keys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingEventListener implements CardEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingEventListener.class);

    @Override
    public void reportStatus(CardEvent event) {
        event.getType().getLabel();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void reportMessage(String message) {

    }

    @Override
    public void reportEvent(CardEvent.EventType unlockEventType) {

    }

    @Override
    public void reportError(String reason, int status) {
        Integer.valueOf(status);
    }
}
