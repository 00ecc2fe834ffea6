package app.keys;

/**
 * A {@link RuntimeException} carrying a descriptive message.
 */
public class SeosRuntimeException extends RuntimeException {

    /**
     * Constructs a new {@link SeosRuntimeException} with the given message.
     *
     * @param message a descriptive message.
     */
    public SeosRuntimeException(String message) {
        super(message);
    }
}
