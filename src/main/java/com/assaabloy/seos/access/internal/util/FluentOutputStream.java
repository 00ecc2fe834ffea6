/*
 * Builds byte arrays, such as tag-length-value records, by chaining writes onto one in-memory
 * buffer. Every write method returns this same instance, so bytes are appended in call order, and
 * toByteArray returns everything written so far.
 */
package com.assaabloy.seos.access.internal.util;

import com.assaabloy.mobilekeys.common.tools.ByteUtils;

import java.io.ByteArrayOutputStream;

public class FluentOutputStream {

    private static final int ONE_BYTE_MAX_LENGTH = 0x7f;
    private static final int DER_LENGTH_BYTE_ENCODING = 0x80;
    private static final int BITS_IN_BYTE = 8;

    private ByteArrayOutputStream output;

    public FluentOutputStream() {
        output = new ByteArrayOutputStream();
    }

    public FluentOutputStream write(byte[] data) {
        output.write(data, 0, data.length);
        return this;
    }

    public FluentOutputStream write(byte value) {
        output.write(value);
        return this;
    }

    /**
     * Writes the tag bytes unchanged, then the length of value as encoded by writeLength, then
     * value itself.
     */
    public FluentOutputStream writeTlv(byte[] tag, byte[] value) {
        return write(tag)
                .writeLength(value.length)
                .write(value);
    }

    public FluentOutputStream writeTlv(int tag, byte[] value) {
        return writeTlv(ByteUtils.trimLeadingZeros(ByteUtils.intToByteArray(tag)), value);
    }

    public FluentOutputStream writeLength(int length) {
        writeLength(length, 0);
        return this;
    }

    /**
     * With minBytes 0, a length up to 0x7f becomes one plain byte. Otherwise a count byte with its
     * top bit set comes first, followed by the length in big-endian bytes, padded to at least
     * minBytes.
     */
    public FluentOutputStream writeLength(int length, int minBytes) {
        if (length > ONE_BYTE_MAX_LENGTH || minBytes > 0) {
            int lengthBytes = 1;
            int lengthTemp = length;

            // Counts the length bytes. For 300 (0x12C) the count stops at 2, so the output is 0x82
            // 0x01 0x2C. For length 5 with minBytes 2 the output is 0x82 0x00 0x05.
            for (lengthTemp >>>= BITS_IN_BYTE; lengthTemp != 0 || lengthBytes < minBytes; ++lengthBytes) {
                lengthTemp >>>= BITS_IN_BYTE;
            }
            this.write((byte) (lengthBytes | DER_LENGTH_BYTE_ENCODING));

            for (int i = (lengthBytes - 1) * BITS_IN_BYTE; i >= 0; i -= BITS_IN_BYTE) {
                this.write((byte) (length >> i));
            }

            return this;
        } else {
            this.write((byte) length);
        }
        return this;
    }

    public byte[] toByteArray() {
        return output.toByteArray();
    }

    public int size() {
        return output.size();
    }
}
