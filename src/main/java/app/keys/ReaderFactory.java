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
    public BleReaderImpl createReader(String aid, ReaderInfo readerInfo) {
        return new BleReaderImpl(
            aid,
            readerInfo.getLabel(),
            readerInfo,
            signalFilterCreator.createFilter(aid));
    }

    @Override
    public Reader unwrapReader(Reader reader) {
        return ((BleReaderImpl) reader).getReader();
    }
}
