/*
 * Event reporting a file-system protection failure, carrying the error code's enum name under the
 * key Error.
 */
package app.keys;

import java.util.AbstractMap;

public class FileSystemProtectionError extends AbstractEvent {
    private static final String errorKey = "Error";
    public FileSystemProtectionError(ProtectionErrorCode e) {
        super(EventType.FILE_SYSTEM_PROTECTION_FAILED, new AbstractMap.SimpleEntry<>(errorKey, e.name()));
    }

    public enum ProtectionErrorCode {
        DECRYPTION_ERROR,
        ENCRYPTION_ERROR,
        NO_KEYS_DECRYPTION,
        NO_KEYS_ENCRYPTION,
        DEVICE_ID_HMAC,
        NIL_KEY_DECRYPTION,
        NIL_KEY_ENCRYPTION,
        VAULT_CORRUPTION;

        /**
         * Looks up a code by its exact constant name; Enum.valueOf throws IllegalArgumentException
         * for an unknown name and NullPointerException for null.
         */
        public static ProtectionErrorCode fromName(String name) {
            return Enum.valueOf(ProtectionErrorCode.class, name);
        }
    }
}
