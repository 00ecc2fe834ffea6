/*
 * Event object that reports a corrupt encryption key through its event type.
 */
package app.keys;

public class CorruptKeyStatus extends AbstractEvent {

    public CorruptKeyStatus() {
        super(CardEvent.EventType.CORRUPT_ENCRYPTION_KEY);
    }
}
