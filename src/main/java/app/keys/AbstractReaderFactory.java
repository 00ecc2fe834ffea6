/*
 * Keeps a map of readers keyed by address, created through the subclass hook and updated on each
 * advertisement. A DelayedCallback sweeps out stale readers through onResult. start must be called
 * for the sweep to run; stop cancels it and forgets every reader without notifying any listener.
 * All public methods synchronize on the factory, so advertisements, sweeps and listings never
 * interleave, and callers only ever receive values produced by unwrapReader.
 */
package app.keys;

import android.os.SystemClock;
import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the readers in range, keyed by address. A reader appears with its first readable
 * advertisement (session start) and is dropped when none came for the scan timeout (session end)
 * or when its advertisement can no longer be read (session error). The scan listener hears when
 * the first reader appears and when the last one goes.
 */
public abstract class AbstractReaderFactory<T extends BleDevice> implements Callback<Void> {

    private final BleScanConfig config;
    private final SessionListener sessionListener;
    private final ScanListener scanListener;
    private final DelayedCallback<Void> cleanup;
    /**
     * A LinkedHashMap keeps readers in first-seen order; listReaders re-sorts them by signal.
     */
    private final Map<String, T> readers = new LinkedHashMap<>();

    public AbstractReaderFactory(BleScanConfig config, TaskQueue taskQueue, SessionListener sessionListener, ScanListener scanListener) {
        this.config = config;
        this.sessionListener = sessionListener;
        this.scanListener = scanListener;
        this.cleanup = new DelayedCallback<>(taskQueue, this, config.scanCleanupInterval());
    }

    public abstract T createReader(String address, ReaderInfo readerInfo);

    public abstract Reader unwrapReader(T reader);

    /**
     * Starts the periodic removal of readers that were not seen for the scan timeout.
     */
    public void start() {
        cleanup.scheduleDefault();
    }

    public synchronized void stop() {
        cleanup.cancel();
        readers.clear();
    }

    /**
     * Updates or creates the advertising reader and returns a snapshot of it, or null when the
     * advertisement carries no readable packet and no default is configured.
     */
    public synchronized Reader onAdvertisement(BleAdvertisement advertisement) {
        final String address = advertisement.getAddress();
        // The default packet is passed as parse's second argument, and a null result counts as an
        // unreadable advertisement.
        final AdvertisementPacket packet = AdvertisementPacket.parse(advertisement.getManufacturerData(), defaultPacket());
        T reader = readers.get(address);
        if (packet == null) {
            // A known reader whose advertisement became unreadable is dropped and reported as a
            // session error; an unknown one is simply ignored.
            if (reader != null) {
                remove(reader);
                sessionListener.onSessionError(reader);
            }
            return null;
        }
        final ReaderInfo readerInfo = new ReaderInfo(advertisement.getServiceUuid(), packet,
                advertisement.getName(), advertisement.getTxPower());
        final boolean appeared = reader == null;
        // A new reader is stored before update, so the map already holds it when the listeners are
        // called.
        if (appeared) {
            reader = createReader(address, readerInfo);
            readers.put(address, reader);
        }
        reader.update(advertisement, readerInfo, config.rssiSensitivity());
        if (appeared) {
            // A size of one right after insertion means this is the only reader in range, so the
            // scan listener hears of the start exactly once per empty-to-nonempty change.
            if (readers.size() == 1) {
                scanListener.onScanStarted();
            }
            sessionListener.onSessionStart(reader);
        }
        return unwrapReader(reader);
    }

    /**
     * Snapshots of the readers in range, strongest signal first.
     */
    public synchronized List<Reader> listReaders() {
        final List<Reader> list = new ArrayList<>();
        for (T reader : readers.values()) {
            list.add(unwrapReader(reader));
        }
        Collections.sort(list, new Comparator<Reader>() {
            @Override
            public int compare(Reader lhs, Reader rhs) {
                // Sorts by filtered RSSI, descending: for lhs -50 and rhs -70 the result is -20,
                // so the stronger -50 comes first.
                return rhs.rssi() - lhs.rssi();
            }
        });
        return list;
    }

    public synchronized int countReaders() {
        return readers.size();
    }

    @Override
    public synchronized void onResult(Void ignored) {
        final long now = SystemClock.elapsedRealtime();
        // Iterates over a copy of the values, because remove changes the map during the sweep.
        final Iterator<T> iterator = new ArrayList<>(readers.values()).iterator();
        while (iterator.hasNext()) {
            final T reader = iterator.next();
            // The stored timestamp is compared with SystemClock.elapsedRealtime, so it must be on
            // that same clock. Readers silent for longer than the scan timeout are dropped and
            // reported as a session end.
            if (now - reader.getRssiHistory().getLastScanTimeStamp() > config.scanTimeout()) {
                remove(reader);
                sessionListener.onSessionEnd(reader);
            }
        }
    }

    private void remove(T reader) {
        readers.remove(reader.address());
        // onScanStopped fires on any removal that empties the map, whether caused by a timeout or
        // by an error.
        if (readers.isEmpty()) {
            scanListener.onScanStopped();
        }
    }

    /**
     * The packet made of the configured default vendor data, if any.
     */
    private AdvertisementPacket defaultPacket() {
        final SparseArray<byte[]> vendorData = config.defaultAdvertisementVendorData();
        // Only the vendor data stored under AdvertisementPacket.MAGIC is used. It gets the
        // identifier prefix, so parse reads it exactly like live manufacturer data.
        final byte[] data = vendorData != null ? vendorData.get(AdvertisementPacket.MAGIC) : null;
        return data != null ? AdvertisementPacket.parse(BleAdvertisement.withCompanyId(data), null) : null;
    }
}
