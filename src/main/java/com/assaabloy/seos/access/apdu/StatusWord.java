/*
 * Models a status word as two signed bytes and maps parsed bytes onto shared constants. Counted
 * words (61xx, 6Cxx) are checked first, then the fixed table, and anything unlisted comes back as
 * a new instance. For counted words, equals and hashCode look only at SW1, so any count matches
 * the constant.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

/**
 * The two status bytes SW1 SW2 that end a Response APDU (ISO 7816-4).
 * <p>
 * {@link #parse(byte[])} returns the constant instance for every listed status word, so callers may
 * compare with ==. For 61xx and 6Cxx the second byte is a count: parsing keeps it in an instance
 * of its own (the constant only for a count of 00), and equals matches any count.
 */
public final class StatusWord {

    /**
     * SW1 values whose SW2 is a length rather than part of the code.
     */
    private static final byte SW1_BYTES_REMAINING = 0x61;
    private static final byte SW1_CORRECT_LENGTH = 0x6C;

    public static final StatusWord NO_ERROR = new StatusWord(0x90, 0x00);
    public static final StatusWord BYTES_REMAINING = new StatusWord(SW1_BYTES_REMAINING, 0x00);
    public static final StatusWord CORRECT_LENGTH = new StatusWord(SW1_CORRECT_LENGTH, 0x00);
    public static final StatusWord WRONG_LENGTH = new StatusWord(0x67, 0x00);
    public static final StatusWord APPLET_SELECT_FAILED = new StatusWord(0x69, 0x99);
    public static final StatusWord SECURITY_STATUS_NOT_SATISFIED = new StatusWord(0x69, 0x82);
    public static final StatusWord FILE_INVALID = new StatusWord(0x69, 0x83);
    public static final StatusWord DATA_INVALID = new StatusWord(0x69, 0x84);
    public static final StatusWord CONDITIONS_NOT_SATISFIED = new StatusWord(0x69, 0x85);
    public static final StatusWord COMMAND_NOT_ALLOWED = new StatusWord(0x69, 0x86);
    public static final StatusWord SECURE_MESSAGING_INCORRECT = new StatusWord(0x69, 0x88);
    public static final StatusWord WRONG_DATA = new StatusWord(0x6A, 0x80);
    public static final StatusWord FUNC_NOT_SUPPORTED = new StatusWord(0x6A, 0x81);
    public static final StatusWord FILE_NOT_FOUND = new StatusWord(0x6A, 0x82);
    public static final StatusWord RECORD_NOT_FOUND = new StatusWord(0x6A, 0x83);
    public static final StatusWord FILE_FULL = new StatusWord(0x6A, 0x84);
    public static final StatusWord INCORRECT_P1P2 = new StatusWord(0x6A, 0x86);
    public static final StatusWord WRONG_P1P2 = new StatusWord(0x6B, 0x00);
    public static final StatusWord INS_NOT_SUPPORTED = new StatusWord(0x6D, 0x00);
    public static final StatusWord CLA_NOT_SUPPORTED = new StatusWord(0x6E, 0x00);
    public static final StatusWord UNKNOWN = new StatusWord(0x6F, 0x00);

    /**
     * The table that parse searches for fixed words. The two counted constants are absent because
     * parse returns them before the search.
     */
    private static final StatusWord[] KNOWN = {
            NO_ERROR, WRONG_LENGTH, APPLET_SELECT_FAILED, SECURITY_STATUS_NOT_SATISFIED, FILE_INVALID,
            DATA_INVALID, CONDITIONS_NOT_SATISFIED, COMMAND_NOT_ALLOWED, SECURE_MESSAGING_INCORRECT,
            WRONG_DATA, FUNC_NOT_SUPPORTED, FILE_NOT_FOUND, RECORD_NOT_FOUND, FILE_FULL, INCORRECT_P1P2,
            WRONG_P1P2, INS_NOT_SUPPORTED, CLA_NOT_SUPPORTED, UNKNOWN
    };

    private final byte sw1;
    private final byte sw2;

    private StatusWord(int sw1, int sw2) {
        // The int is narrowed, so 0x90 is stored as -112; toBytes gives the same byte back.
        this.sw1 = (byte) sw1;
        this.sw2 = (byte) sw2;
    }

    /**
     * @param bytes exactly the two status bytes
     * @throws IllegalArgumentException for any other length
     */
    public static StatusWord parse(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            throw new IllegalArgumentException("A status word has 2 bytes");
        }
        StatusWord parsed = new StatusWord(bytes[0], bytes[1]);
        if (parsed.hasCount()) {
            // For 61 10 a new instance with count 16 is returned; for 61 00, the BYTES_REMAINING
            // constant itself.
            return parsed.sw2 == 0 ? (parsed.sw1 == SW1_BYTES_REMAINING ? BYTES_REMAINING : CORRECT_LENGTH) : parsed;
        }
        // No known word is counted, so its equals compares both bytes; 69 82 gives
        // SECURITY_STATUS_NOT_SATISFIED.
        for (StatusWord known : KNOWN) {
            if (known.equals(parsed)) {
                return known;
            }
        }
        return parsed;
    }

    /**
     * The count of 61xx: the Le of the GET RESPONSE that fetches the rest.
     */
    public byte bytesRemaining() {
        // The byte is signed: a count of 0xC0 returns -64, which & 0xff turns back into 192.
        return sw2;
    }

    public byte[] toBytes() {
        return new byte[]{sw1, sw2};
    }

    /**
     * Lower-case hex of both bytes, such as "9000"; toString gives the same text.
     */
    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    private boolean hasCount() {
        return sw1 == SW1_BYTES_REMAINING || sw1 == SW1_CORRECT_LENGTH;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StatusWord)) return false;
        StatusWord other = (StatusWord) o;
        // When this word is counted, an equal SW1 means the other word is counted too, so the
        // match is symmetric and any count passes.
        return sw1 == other.sw1 && (hasCount() || sw2 == other.sw2);
    }

    @Override
    public int hashCode() {
        // Counted words hash by SW1 alone, to stay consistent with equals. Other words combine
        // both bytes, and because sw1 is signed, 90 00 hashes to -28672.
        return hasCount() ? sw1 : (sw1 << 8) | (sw2 & 0xff);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
