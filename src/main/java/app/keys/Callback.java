package app.keys;

/**
 * Generic callback interface for a listener.
 */
public interface Callback<TCallbackObject> {

    /**
     * @param result object passed to the callback.
     */
    void onResult(TCallbackObject result);
}
