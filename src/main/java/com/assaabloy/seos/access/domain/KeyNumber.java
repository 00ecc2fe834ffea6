/*
 * Names the 32 key references by ordinal and converts between them, the one-byte key reference and
 * the keyset object tag. Both lookups index values() by ordinal, so the order of the constants
 * must not change.
 */
package com.assaabloy.seos.access.domain;

/**
 * A key reference of the card: five bits, one shared instance each.
 * <p>
 * The tag of each keyset object is chosen here as FF10 plus the reference (FF10 - FF2F): it is
 * constructed, lies below the reserved range FF30 - FF7F and clears no other object's tag.
 */
public enum KeyNumber {
    KEY_0, KEY_1, KEY_2, KEY_3, KEY_4, KEY_5, KEY_6, KEY_7,
    KEY_8, KEY_9, KEY_10, KEY_11, KEY_12, KEY_13, KEY_14, KEY_15,
    KEY_16, KEY_17, KEY_18, KEY_19, KEY_20, KEY_21, KEY_22, KEY_23,
    KEY_24, KEY_25, KEY_26, KEY_27, KEY_28, KEY_29, KEY_30, KEY_31;

    private static final int KEYSET_TAG_BASE = 0xFF10;
    private static final int GLOBAL_BIT = 0x80;
    private static final int REFERENCE_FILTER = 0x1F;

    /**
     * The reference in bits 0 to 4, with bit 7 set for a global key.
     */
    public byte keyReference(boolean global) {
        // For example, KEY_5 gives 0x05, or 0x85 when global.
        return (byte) (global ? ordinal() | GLOBAL_BIT : ordinal());
    }

    public SeosTag seosTag() {
        return new SeosTag(KEYSET_TAG_BASE + ordinal());
    }

    public static KeyNumber fromKeyRef(byte keyRef) {
        // The mask drops the global bit and the other high bits, so 0x85 and 0x05 both give KEY_5,
        // and the index always stays in range.
        return values()[keyRef & REFERENCE_FILTER];
    }

    public static boolean isKeysetTag(SeosTag tag) {
        // The upper bound follows the number of constants, so FF30 already falls outside.
        return tag.tag() >= KEYSET_TAG_BASE && tag.tag() < KEYSET_TAG_BASE + values().length;
    }

    /**
     * @throws IllegalArgumentException when the tag is not a keyset tag
     */
    public static KeyNumber fromSeosTag(SeosTag tag) {
        if (!isKeysetTag(tag)) {
            throw new IllegalArgumentException("Not a keyset tag: " + tag.toHexString());
        }
        // For example, FF13 gives KEY_3.
        return values()[tag.tag() - KEYSET_TAG_BASE];
    }
}
