/*
 * Pairs a record's type byte with its value array, which is kept as given without a copy.
 */
package app.keys;

/**
 * One record of a RecordInputStream: its type byte and its value.
 */
public class RawRecord {

    private final byte type;
    private final byte[] value;

    public RawRecord(byte type, byte[] value) {
        this.type = type;
        this.value = value;
    }
}
