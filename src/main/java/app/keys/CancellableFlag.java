package app.keys;

/**
 * Cancellable holding a fixed enabled state.
 */
public class CancellableFlag implements Cancellable {

    private final boolean isEnabled;

    /**
     * @param isEnabled value returned by {@link #isEnabled()}.
     */
    public CancellableFlag(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public void reset() { }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }
}
