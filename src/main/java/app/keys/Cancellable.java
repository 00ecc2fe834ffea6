package app.keys;

public interface Cancellable {

    /**
     * Puts the object back to its starting state.
     */
    void reset();

    /**
     * @return true if enabled, false if disabled.
     */
    boolean isEnabled();
}
