package com.assaabloy.mobilekeys.api.ble;

/**
 * Class containing data for a reader visibility action
 */
public class ReaderVisibilityEvent {

    /**
     * Both fields are final, so an event is immutable once built; the Reader itself may still
     * change.
     */
    private final ReaderVisibilityEventType eventType;

    private final Reader reader;

    /**
     * Creates a new ReaderVisibilityEvent instance for a reader that has been detected.
     *
     * @param reader Reader describing appeared device
     *
     * @return A reader visibility event object
     */
    public static ReaderVisibilityEvent readerAppeared(Reader reader) {
        return new ReaderVisibilityEvent(ReaderVisibilityEventType.READER_APPEARED, reader);
    }

    /**
     * Creates a new ReaderVisibilityEvent instance for a reader that has been updated.
     *
     * @param reader Reader describing updated device
     *
     * @return A reader visibility event object
     */
    public static ReaderVisibilityEvent readerUpdated(Reader reader) {
        return new ReaderVisibilityEvent(ReaderVisibilityEventType.READER_UPDATED, reader);
    }

    /**
     * Creates a new ReaderVisibilityEvent instance for a reader that just disappeared.
     *
     * @param reader Reader describing disappeared device
     *
     * @return A reader visibility event object
     */
    public static ReaderVisibilityEvent readerDisappeared(Reader reader) {
        return new ReaderVisibilityEvent(ReaderVisibilityEventType.READER_DISAPPEARED, reader);
    }


    /**
     * Package-private; outside code goes through the named factory methods.
     */
    ReaderVisibilityEvent(ReaderVisibilityEventType eventType, Reader reader) {
        this.eventType = eventType;
        this.reader = reader;
    }

    /**
     * Retrieve the information about which reader that triggered this action
     *
     * @return The reader
     */
    Reader getReader() {
        // Package-private, so only the callback in this package reads the event's contents.
        return reader;
    }

    ReaderVisibilityEventType getEventType() {
        return eventType;
    }

    enum ReaderVisibilityEventType {
        READER_APPEARED,
        READER_UPDATED,
        READER_DISAPPEARED
    }
}
