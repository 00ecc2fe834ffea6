/*
 * A one-method interface that returns the raw response bytes of a card command.
 */
package app.keys;

/**
 * The card's answer to a command: response data followed by the status word.
 */
public interface AppletState {
    byte[] getData();
}
