/*
 * Four message kinds, each with a label. fromName matches constant names, so "FRAGMENT" works but
 * "fragment" throws IllegalArgumentException.
 */
package app.keys;

public enum MessageType {
    APDU("APDU"),
    FRAGMENT("fragment"),
    CONNECTION("connection"),
    DISCONNECTION("disconnection");

    public static MessageType fromName(String key) {
        return valueOf(MessageType.class, key);
    }

    public final String label;

    MessageType(String label) {
        this.label = label;
    }
}
