/*
 * A KEY_UPDATED event that adds no metrics or fields of its own.
 */
package app.keys;

public class KeyUpdatedStatus extends AbstractEvent {

    public KeyUpdatedStatus() {
        super(CardEvent.EventType.KEY_UPDATED);
    }
}
