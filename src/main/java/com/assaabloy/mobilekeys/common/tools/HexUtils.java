/*
 * Converts between bytes and hex text through Bouncy Castle's Hex.
 */
package com.assaabloy.mobilekeys.common.tools;

import org.bouncycastle.util.encoders.Hex;

/**
 * Hex text of bytes, lower case; parsing ignores whitespace. Null in gives null out.
 */
public final class HexUtils {

    private HexUtils() { }

    public static String toHex(byte[] bytes) {
        return bytes == null ? null : Hex.toHexString(bytes);
    }

    public static String toHex(byte value) {
        // A single byte gives two characters, so (byte) 0xAB gives "ab".
        return toHex(new byte[]{value});
    }

    public static byte[] toBytes(String hex) {
        return hex == null ? null : Hex.decode(hex);
    }
}
