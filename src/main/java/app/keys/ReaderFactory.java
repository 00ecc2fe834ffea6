/*
 * Builds BLE readers for the generic reader factory. Each BleReaderImpl gets the address, the
 * label and info from ReaderInfo, and a signal filter that the injected creator makes for that
 * address. unwrapReader casts back to BleReaderImpl and returns its inner reader.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator;

public class ReaderFactory extends AbstractReaderFactory<Reader> {

    private final SignalFilterCreator signalFilterCreator;

    public ReaderFactory(BleScanConfig bleScanConfig, TaskQueue taskQueue, SessionListener sessionListener, ScanListener scanListener, SignalFilterCreator signalFilterCreator) {
        super(bleScanConfig, taskQueue, sessionListener, scanListener);
        this.signalFilterCreator = signalFilterCreator;
    }

    @Override
    public BleReaderImpl createReader(String address, ReaderInfo readerInfo) {
        return new BleReaderImpl(
            address,
            readerInfo.getLabel(),
            readerInfo,
            signalFilterCreator.createFilter(address));
    }

    @Override
    public Reader unwrapReader(Reader reader) {
        // The cast throws ClassCastException for any Reader that is not a BleReaderImpl.
        return ((BleReaderImpl) reader).getReader();
    }
}
