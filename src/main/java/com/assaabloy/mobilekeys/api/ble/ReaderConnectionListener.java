package com.assaabloy.mobilekeys.api.ble;

/**
 * The resulting events of reader connections. Registered through {@link ReaderConnectionCallback}
 */
public interface ReaderConnectionListener {

    /**
     * Called when a reader connection is opened
     *
     * @param reader      the opening reader
     * @param openingType the opening type of the connection
     */
    void onReaderConnectionOpened(Reader reader, OpeningType openingType);

    /**
     * Called when a reader connection is closed.
     *
     * @param reader        the connected reader
     * @param openingResult result of the opening
     */
    void onReaderConnectionClosed(Reader reader, OpeningResult openingResult);

    /**
     * Called when a connection or opening has failed.
     * @param reader      the reader the connection failed on
     * @param openingType the opening type of the connection
     * @param status      the reason to the failed opening
     */
    void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus status);
}
