/*
 * Receives card resets, event types, errors with checksums, messages and status events.
 */
package app.keys;

public interface CardEventListener {

    void onReset();

    void reportEvent(CardEvent.EventType type);

    void reportError(String message, int checksum);

    void reportMessage(String message);

    void reportStatus(CardEvent status);

}
