/*
 * Reads length-type-value records from a byte array, one per readObject call.
 */
package app.keys;

import java.io.ByteArrayInputStream;

public class RecordInputStream extends ByteArrayInputStream {

    public RecordInputStream(byte[] buf) {
        super(buf);
    }

    public RawRecord readObject() {
        int length = read();

        if (length <= 0) {
            return null;
        }
        int type = read();

        // The length counts the type byte, so a length of 3 means a type plus 2 value bytes.
        byte[] value = new byte[length - 1];

        if (read(value, 0, value.length) < value.length) {
            return null;
        }
        return new RawRecord((byte) type, value);
    }
}
