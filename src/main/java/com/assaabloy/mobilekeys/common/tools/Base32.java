/*
 * Wraps one shared commons-codec Base32 codec. encode drops every '=' pad, so one input byte gives
 * two characters instead of eight.
 */
package com.assaabloy.mobilekeys.common.tools;

/**
 * Base 32 of RFC 4648, without padding: the 10 bytes of an invitation code make 16 characters.
 */
public final class Base32 {

    private static final org.apache.commons.codec.binary.Base32 CODEC = new org.apache.commons.codec.binary.Base32();

    private Base32() { }

    public static String encode(byte[] data) {
        return CODEC.encodeAsString(data).replace("=", "");
    }

    public static byte[] decode(String text) {
        return CODEC.decode(text);
    }
}
