package app.keys;

public class CorruptKeyStatus extends AbstractEvent {

    public CorruptKeyStatus() {
        super(Event.UnlockEventType.CORRUPT_ENCRYPTION_KEY);
    }
}
