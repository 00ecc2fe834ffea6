package com.assaabloy.mobilekeys.api.ble;

/**
 * Register an implementation with a {@link ReaderVisibilityCallback}
 * instance to receive callbacks from reader scanning operations.
 */
public interface ReaderVisibilityListener {

    /**
     * Called when a device appears in scan results.
     *
     * @param reader found reader
     */
    void onReaderAppeared(Reader reader);

    /**
     * Called when updated scan results are received for a reader.
     *
     * @param reader found reader
     */
    void onReaderUpdated(Reader reader);

    /**
     * Called when a device disappears from scan results.
     *
     * @param reader found reader
     */
    void onReaderDisappeared(Reader reader);

}
