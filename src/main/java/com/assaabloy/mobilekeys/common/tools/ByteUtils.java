/*
 * Converts numbers to big-endian bytes and trims or joins byte arrays, with Bouncy Castle doing
 * the int packing, copying and joining.
 */
package com.assaabloy.mobilekeys.common.tools;

import org.bouncycastle.util.Arrays;

/**
 * Big-endian conversions and joining of byte arrays.
 */
public final class ByteUtils {

    private ByteUtils() { }

    public static byte[] shortToByteArray(short value) {
        // 0x1234 gives {0x12, 0x34}; each cast keeps only the low 8 bits.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToByteArray(int value) {
        return org.bouncycastle.util.Pack.intToBigEndian(value);
    }

    /**
     * Drops the leading zero bytes, keeping at least the last byte.
     */
    public static byte[] trimLeadingZeros(byte[] bytes) {
        int start = 0;
        // Stopping before the last byte keeps {0, 0} as {0} and turns {0, 0, 5} into {5}; an empty
        // array comes back empty.
        while (start < bytes.length - 1 && bytes[start] == 0) {
            start++;
        }
        return Arrays.copyOfRange(bytes, start, bytes.length);
    }

    public static byte[] join(byte[]... parts) {
        return Arrays.concatenate(parts);
    }
}
