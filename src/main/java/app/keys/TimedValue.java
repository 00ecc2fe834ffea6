/*
 * Holds a value together with a long timestamp, and cannot be changed after construction. The
 * caller chooses the clock and unit of the timestamp.
 */
package app.keys;

public final class TimedValue<T> {

    private final T value;
    private final long timestamp;

    public TimedValue(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public final T getValue() {
        return value;
    }
    public final long getTimestamp() {
        return timestamp;
    }
}
