/*
 * Turns the outcome of a BLE opening session, or of an NFC opening, into success or failure events
 * for a CardEventListener. reportSession takes the reader, status, opening type and drop phase
 * from a BleSessionReport and hands them to emitReport. emitReport adds scan-interval statistics
 * from the reader's scan history, then picks the event and its error. The time of the last
 * successful BLE opening lives in a static field, so every instance shares it, and it feeds the
 * time-since-last-opening value of later failure events.
 */
package app.keys;

import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.ble.BleSessionReport;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.SessionState;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpeningEventReporter {

    private static final Logger LOG = LoggerFactory.getLogger(OpeningEventReporter.class);

    /**
     * Window after a success during which failure events carry the elapsed time; any longer gap is
     * reported as zero.
     */
    private static final long RESET_INTERVAL_MS = 20000l;

    private final CardEventListener sink;

    /**
     * Elapsed-realtime value of the last BLE success, starting at 0; static, so it is shared
     * across all reporters.
     */
    private static long lastSuccessTime = 0l;

    public OpeningEventReporter(CardEventListener sink) {
        this.sink = sink;
    }

    /**
     * Emits two plain event types, UNLOCK then UNLOCK_FAILED, with no status object; does nothing
     * without a sink.
     */
    public void reportUnlock() {

        if (sink == null) {
            return;
        }

        sink.reportEvent(CardEvent.EventType.UNLOCK);
        sink.reportEvent(CardEvent.EventType.UNLOCK_FAILED);

    }

    /**
     * startedInMillis must come from SystemClock.elapsedRealtime, because the duration subtracts
     * it from that clock; the result is truncated to whole seconds, so 2500 ms gives 2. The report
     * is dereferenced here, so it must be non-null.
     */
    public void reportSession(BleSessionReport report, long startedInMillis) {
        Reader reader;
        OpeningStatus status;
        OpeningType type;
        ConnectionPhase phase;
        long durationSec;

        OpeningTriggerAction openingRequest = report.getOpeningRequest();

        reader = openingRequest.reader();
        phase = toPhase(report.getDisconnectState());
        status = report.getOpeningStatus();
        durationSec = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - startedInMillis);
        type = openingRequest.openingType();

        emitReport(reader, status, report, type, phase, durationSec);

    }

    /**
     * Maps the session state at disconnect to the phase where the connection dropped. CONNECTED
     * and DISCOVERED both count as service discovery, and RECEIVE and TRANSMIT both count as data
     * transfer. Null, or any state without a case, stays UNKNOWN.
     */
    private ConnectionPhase toPhase(SessionState sessionState) {

        ConnectionPhase phase = ConnectionPhase.UNKNOWN;
        if (sessionState == null) {
            return phase;
        }

        switch (sessionState) {
            case CONNECTING:
                phase = ConnectionPhase.CONNECT;
                break;
            case CONNECTED:
            case DISCOVERED:
                phase = ConnectionPhase.SERVICE_DISCOVERY;
                break;
            case SUBSCRIBING:
                phase = ConnectionPhase.SUBSCRIBE_TO_SERVICE;
                break;
            case RECEIVE:
            case TRANSMIT:
                phase = ConnectionPhase.DATA_TRANSFER;
                break;
            case DISCONNECTED:
                phase = ConnectionPhase.DISCONNECTED;
                break;
            case TIMEOUT:
                phase = ConnectionPhase.TIMEOUT;
                break;
        }
        return phase;
    }

    /**
     * Chooses the event in a fixed order: SUCCESS first, then a reader timeout type other than
     * NONE, then a device disconnect code of 4, 5 or 6, and otherwise an error named after the
     * opening status. The statistics are computed before branching, so each event carries the same
     * avg, std and max.
     */
    private void emitReport(Reader reader, OpeningStatus status, BleSessionReport report, OpeningType openingType, ConnectionPhase dropPhase, long durationS) {

        if (sink == null) {
            return;
        }

        long maxMs;
        long avgMs;
        long stdMs;
        long timeSinceLastOpeningMs;

        // The scan history is read twice: once here for the mean and max, and once for the
        // deviation, which needs the mean from this pass.
        Map.Entry<Long, Long> avgAndMax = intervalStats(reader.scanHistory());
        avgMs = avgAndMax.getKey();
        maxMs = avgAndMax.getValue();

        stdMs = intervalStdDev(reader.scanHistory(), avgMs);

        // Time since the last successful opening; zero when too old or negative
        timeSinceLastOpeningMs = SystemClock.elapsedRealtime() - lastSuccessTime;
        // Example: a last success at 100000 ms and now at 112000 gives 12000; now at 125000 gives
        // 25000, which is over the 20000 limit, so it becomes 0. With no success yet,
        // lastSuccessTime is 0, so the gap equals the full uptime.
        if (timeSinceLastOpeningMs > RESET_INTERVAL_MS || timeSinceLastOpeningMs < 0l) {
            timeSinceLastOpeningMs = 0;
        }

        if (status == OpeningStatus.SUCCESS) {

            // Set only after the gap was measured, so the success event carries no
            // time-since-last-opening value, and the next failure measures from here.
            lastSuccessTime = SystemClock.elapsedRealtime();

            sink.reportStatus(new UnlockSuccessEvent(
                    OpeningMode.fromOpeningType(openingType),
                    reader.rssi(),
                    durationS,
                    report != null ? report.getReport() : "",
                    avgMs,
                    stdMs,
                    maxMs));

            return;
        }

        if (report != null) {
            if (report.getReaderTimeoutType() != BleSessionReport.TIMEOUT_TYPE.NONE) {
                UnlockFailedEvent.UnlockError error = readerTimeoutToResult(report.getReaderTimeoutType());

                sink.reportStatus(new UnlockFailedEvent(
                        OpeningMode.fromOpeningType(openingType),
                        reader.rssi(),
                        error,
                        dropPhase,
                        durationS,
                        report.getReport(),
                        avgMs,
                        stdMs,
                        maxMs,
                        timeSinceLastOpeningMs));

                return;
            }

            // -1 means no disconnect code was given and falls to the default branch, which maps
            // from the opening status.
            byte disconnectCode = -1;

            if (report.getReaderDisconnectCode() != null) {
                disconnectCode = report.getReaderDisconnectCode().getResultCode();
            }

            // Codes 4, 5 and 6 become device-side timeout errors through disconnectCodeToResult;
            // any other code reports the error named after the opening status.
            switch (disconnectCode) {

                case 4:
                case 5:
                case 6:
                    sink.reportStatus(new UnlockFailedEvent(
                            OpeningMode.fromOpeningType(openingType),
                            reader.rssi(),
                            disconnectCodeToResult(disconnectCode),
                            dropPhase,
                            durationS,
                            report.getReport(), avgMs, stdMs, maxMs, timeSinceLastOpeningMs));
                    break;

                default:
                    sink.reportStatus(new UnlockFailedEvent(OpeningMode.fromOpeningType(openingType),
                            reader.rssi(), statusToResult(status), dropPhase, durationS, report.getReport(), avgMs, stdMs, maxMs, timeSinceLastOpeningMs));
            }
            return;
        }

        sink.reportStatus(new UnlockFailedEvent(OpeningMode.fromOpeningType(openingType), reader.rssi(), statusToResult(status), dropPhase, durationS, "", avgMs, stdMs, maxMs, timeSinceLastOpeningMs));
    }


    public void reportNfcOpening() {

        if (sink == null) {
            return;
        }

        // NFC openings have no BLE measurements, so RSSI, duration and statistics are all zero;
        // this path does not update lastSuccessTime.
        sink.reportStatus(new UnlockSuccessEvent(OpeningMode.NFC, 0, 0l, "", 0l, 0l, 0l));
    }


    private UnlockFailedEvent.UnlockError statusToResult(OpeningStatus status) {
        // Relies on UnlockError having a constant with the same name as each OpeningStatus.
        return UnlockFailedEvent.UnlockError.fromName(status.name());
    }

    /**
     * emitReport reaches this only with 4, 5 or 6; the TIMED_OUT default covers any other byte.
     */
    private UnlockFailedEvent.UnlockError disconnectCodeToResult(byte disconnectCode) {

        switch (disconnectCode) {
            case 4:
                return UnlockFailedEvent.UnlockError.DEVICE_TIMED_OUT_EARLY;
            case 5:
                return UnlockFailedEvent.UnlockError.DEVICE_TIMED_OUT_FRAGMENT;
            case 6:
                return UnlockFailedEvent.UnlockError.DEVICE_TIMED_OUT_APDU;
            default:
                return UnlockFailedEvent.UnlockError.TIMED_OUT;
        }
    }

    /**
     * Any timeout type without its own case, NONE included, maps to the generic TIMED_OUT.
     */
    private UnlockFailedEvent.UnlockError readerTimeoutToResult(BleSessionReport.TIMEOUT_TYPE timeoutType) {
        switch (timeoutType) {
            case READER_APDU:
                return UnlockFailedEvent.UnlockError.READER_TIMED_OUT_APDU;
            case READER_FRAGMENT:
                return UnlockFailedEvent.UnlockError.READER_TIMED_OUT_FRAGMENT;
            case READER_BLE:
                return UnlockFailedEvent.UnlockError.READER_TIMED_OUT_BLE;
            default:
                return UnlockFailedEvent.UnlockError.TIMED_OUT;
        }
    }

    /**
     * Returns the mean of consecutive differences as the key and the largest absolute difference
     * as the value. Fewer than two entries give (0, 0). Example: [1000, 1300, 1900] gives
     * differences 300 and 600, sum 900, mean 900 / 2 = 450, max 600. The first element is
     * recognised by previous still being 0. The signed differences telescope, so the mean equals
     * (last - first) / (size - 1) in integer division.
     */
    public static Map.Entry<Long, Long> intervalStats(Collection<Long> collection) {

        if (collection.size() < 2) {
            return new AbstractMap.SimpleImmutableEntry<>(0L, 0L);
        }

        long previous = 0;
        long sum = 0;
        long max = 0;

        for (Long t : collection) {

            if (previous == 0) {
                previous = t; // set the first member
                continue;
            }

            long diff = (t - previous);

            if (Math.abs(diff) > max) {
                max = Math.abs(diff);
            }

            sum += diff;

            previous = t;
        }

        sum = sum / (collection.size() - 1);

        return new AbstractMap.SimpleImmutableEntry<>(sum, max);
    }

    /**
     * Sample deviation of consecutive differences around avg, with integer division before the
     * square root; fewer than two entries give 0. Example with [1000, 1300, 1900] and avg 450:
     * (300-450)² + (600-450)² = 45000, then 45000 / 2 = 22500, and the square root is 150.
     */
    public static long intervalStdDev(Collection<Long> collection, long avg) {

        if (collection.size() < 2) {
            return 0;
        }

        long previous = 0;
        long sum = 0;

        for (Long t : collection) {

            if (previous == 0) {
                previous = t; // set the first member
                continue;
            }

            long diff = (t - previous);

            sum += (long) Math.pow((diff - avg), 2);

            previous = t;
        }

        return (long) Math.sqrt(sum / (collection.size() - 1));
    }

    public enum ConnectionPhase {

        CONNECT,
        SERVICE_DISCOVERY,
        SUBSCRIBE_TO_SERVICE,
        DATA_TRANSFER,
        DISCONNECTED,
        TIMEOUT,
        UNKNOWN;

        /**
         * Enum.valueOf throws IllegalArgumentException for a name with no matching constant and
         * NullPointerException for null.
         */
        public static ConnectionPhase fromName(String name) {
            return Enum.valueOf(ConnectionPhase.class, name);
        }
    }
}
