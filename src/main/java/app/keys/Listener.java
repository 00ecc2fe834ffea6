package app.keys;

/**
 * Generic listener without arguments.
 */
public interface Listener {

    /**
     * Called with no payload when the event fires.
     */
    void onEvent();
}
