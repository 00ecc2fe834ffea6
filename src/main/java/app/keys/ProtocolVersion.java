/*
 * Version constants; fromName needs an exact constant name, else Enum.valueOf throws.
 */
package app.keys;

public enum ProtocolVersion {
    V1NA,
    V0,
    V1;

    private ProtocolVersion() {
    }

    public static ProtocolVersion fromName(String name) {
        return valueOf(ProtocolVersion.class, name);
    }
}
