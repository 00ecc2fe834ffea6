/*
 * Wraps a tag as an int and derives its byte form, its tag number and its constructed-cleared
 * form; a value of 0x100 or more counts as two bytes. isInSeosReservedRange combines these, so the
 * constructed and primitive forms of a proprietary tag are treated alike. Equality and hash depend
 * only on the int.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

/**
 * A BER tag of one or two bytes, as Seos objects use them (see SeosInputStream).
 */
public final class SeosTag {

    private static final int TWO_BYTE_TAG_MIN = 0x100;
    private static final int TAG_NUMBER_FILTER = 0x1F;
    private static final int CONSTRUCTED_BIT = 0x20;
    private static final int RESERVED_FIRST = 0x30;
    private static final int RESERVED_LAST = 0x7F;

    private final int tag;

    public SeosTag(int tag) {
        this.tag = tag;
    }

    public int tag() {
        return tag;
    }

    /**
     * The low five bits of a one-byte tag; the second byte of a two-byte tag.
     */
    public int tagNumber() {
        // For example, FF6E gives 0x6E and 81 gives 1.
        return isTwoBytes() ? tag & 0xFF : tag & TAG_NUMBER_FILTER;
    }

    /**
     * The tag with the constructed bit of its first byte cleared, e.g. FF6E gives DF6E.
     */
    public int tagClearConstructed() {
        // On a two-byte tag the constructed bit sits in the high byte, hence the shift by 8.
        return tag & ~(isTwoBytes() ? CONSTRUCTED_BIT << 8 : CONSTRUCTED_BIT);
    }

    public byte[] tagDataClearedConstructed() {
        return toBytes(tagClearConstructed());
    }

    public byte[] toBytes() {
        return toBytes(tag);
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    /**
     * The proprietary range DF30 - DF7F and FF30 - FF7F, kept for the card's own objects.
     */
    public boolean isInSeosReservedRange() {
        // For example, FF45 clears to DF45: the first byte is DF and the number 0x45 lies inside
        // 30 to 7F, so it is reserved. FF13 fails on its number 0x13.
        int first = tagClearConstructed() >> 8;
        return isTwoBytes() && first == 0xDF && tagNumber() >= RESERVED_FIRST && tagNumber() <= RESERVED_LAST;
    }

    private boolean isTwoBytes() {
        return tag >= TWO_BYTE_TAG_MIN;
    }

    private static byte[] toBytes(int value) {
        // Only the low 16 bits are kept, so any higher bits of the value are lost.
        return value >= TWO_BYTE_TAG_MIN ? new byte[]{(byte) (value >> 8), (byte) value} : new byte[]{(byte) value};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SeosTag && ((SeosTag) o).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }

    @Override
    public String toString() {
        return "SeosTag{" + toHexString() + '}';
    }
}
