package app.keys;

public interface ReaderStateListener {

    /**
     * Reports whether the reader state is active.
     */
    boolean isActive();

    void addListener(SessionFactory2 listener);

    void removeListener(SessionFactory2 listener);

    /**
     * Replaces the current listener rather than adding one.
     */
    void setListener(SessionFactory2 listener);
}
