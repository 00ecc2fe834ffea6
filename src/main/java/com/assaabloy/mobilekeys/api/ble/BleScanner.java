/*
 * Lists readers in range, opens a chosen one and exposes its connection listener.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.util.List;

/**
 * @hide
 */
public interface BleScanner {

    List<Reader> listReaders();

    void open(Reader reader, OpeningType openingType);

    ReaderConnectionListener getReaderConnectionListener();

}
