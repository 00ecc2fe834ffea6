/*
 * Serialises writable Seos objects one after another as tag bytes, a length and the value, all
 * into a single FluentOutputStream buffer.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * See {@link SeosInputStream}
 */
public class SeosOutputStream {

    private FluentOutputStream output = new FluentOutputStream();

    public void writeSeosObject(WritableSeosObject seosObject) {
        byte[] value = seosObject.seosData();
        // A null or empty payload is skipped unless writeEmpty() is true, in which case it is
        // written as length 0. Example: an empty marker with writeEmpty true produces its tag
        // bytes plus a zero length.
        if (seosObject.writeEmpty() || (value != null && value.length > 0)) {
            value = value == null ? new byte[0] : value;
            output
                    .write(seosObject.seosTag().toBytes())
                    .writeLength(value.length)
                    .write(value);
        }
    }

    public byte[] toByteArray() {
        return output.toByteArray();
    }

    public int size() {
        return output.size();
    }
}
