package app.keys;

public interface ReaderStateListener {

    /**
     * Reports whether the reader state is active.
     */
    boolean isActive();

    void addListener(Task listener);

    void removeListener(Task listener);

    /**
     * Replaces the current listener rather than adding one.
     */
    void setListener(Task listener);
}
