/*
 * Holds only the alias enum, whose constant names serve as key store aliases.
 */
package app.keys;

/**
 * The aliases of the keys that KeystoreEncryptor keeps in the Android key store.
 */
public final class KeyAliasHelper {

    private KeyAliasHelper() {
    }

    public enum AliasKind {
        DEFAULT;

        /**
         * The kind named by alias, or fallback when alias names none.
         */
        public static AliasKind resolve(String alias, AliasKind fallback) {
            // Matching is exact and case-sensitive: "DEFAULT" gives DEFAULT, while "default" or
            // null gives fallback.
            for (AliasKind kind : values()) {
                if (kind.name().equals(alias)) {
                    return kind;
                }
            }
            return fallback;
        }

        public AliasKind normalize() {
            return this;
        }
    }
}
