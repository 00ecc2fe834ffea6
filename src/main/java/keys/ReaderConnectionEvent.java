/*
 * Bundles one reader connection callback for the EventBus: each factory fixes which of the type,
 * result and status fields are set for its kind, and the private constructor allows no other mix.
 */
package keys;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

/**
 * Immutable event carried over the EventBus to the host's ReaderConnectionCallback: a reader
 * connection opened, closed with a result, or failed with a status.
 */
public class ReaderConnectionEvent {

    public enum ReaderConnectionEventType {
        CONNECTION_OPENED,
        CONNECTION_CLOSED,
        CONNECTION_FAILED
    }

    private final ReaderConnectionEventType eventType;
    private final Reader reader;
    private final OpeningType openingType;
    private final OpeningResult openingResult;
    private final OpeningStatus openingStatus;

    public static ReaderConnectionEvent connectionOpened(Reader reader, OpeningType openingType) {
        // An opened connection has no result or status yet; both are null.
        return new ReaderConnectionEvent(ReaderConnectionEventType.CONNECTION_OPENED, reader, openingType, null, null);
    }

    public static ReaderConnectionEvent connectionClosed(Reader reader, OpeningResult openingResult) {
        // Type and status are copied from the result, so a closed event's getters agree with its
        // OpeningResult; a null result throws NullPointerException here.
        return new ReaderConnectionEvent(ReaderConnectionEventType.CONNECTION_CLOSED, reader,
                openingResult.getOpeningType(), openingResult, openingResult.getOpeningStatus());
    }

    public static ReaderConnectionEvent connectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
        // A failure has no result, only the status, such as BUSY when another opening runs.
        return new ReaderConnectionEvent(ReaderConnectionEventType.CONNECTION_FAILED, reader, openingType, null, openingStatus);
    }

    private ReaderConnectionEvent(ReaderConnectionEventType eventType, Reader reader, OpeningType openingType,
                                  OpeningResult openingResult, OpeningStatus openingStatus) {
        this.eventType = eventType;
        this.reader = reader;
        this.openingType = openingType;
        this.openingResult = openingResult;
        this.openingStatus = openingStatus;
    }

    public ReaderConnectionEventType getEventType() {
        return eventType;
    }

    public Reader getReader() {
        return reader;
    }

    public OpeningType getOpeningType() {
        return openingType;
    }

    /**
     * Null unless the event type is CONNECTION_CLOSED.
     */
    public OpeningResult getOpeningResult() {
        return openingResult;
    }

    /**
     * Null for CONNECTION_OPENED.
     */
    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }
}
