/*
 * Unchecked exception that records whether the failure is recoverable; the message-only
 * constructor marks it recoverable.
 */
package app.keys;

public class MobileKeysRuntimeException extends RuntimeException {

    private final boolean recoverable;

    public MobileKeysRuntimeException(String message) {
        this(message, true);
    }

    @SuppressWarnings("WeakerAccess")
    public MobileKeysRuntimeException(String message, boolean recoverable) {
        super(message);
        this.recoverable = recoverable;
    }

    public boolean isRecoverable() {
        return recoverable;
    }
}
