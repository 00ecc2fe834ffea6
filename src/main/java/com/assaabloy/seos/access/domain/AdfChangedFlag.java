/*
 * Models a one-byte object under tag DF49 whose content is FF when the flag is set and 00 when it
 * is clear; its parser rebuilds the flag from exactly one byte.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.DataValidator;

/**
 * Contains 1 byte of content with ff if the ADF is changed and 00 otherwise.
 *
 */
public final class AdfChangedFlag extends WritableSeosObjectBase {
    public static final SeosTag ADF_CHANGED_FLAG = new SeosTag(0xDF49);

    private boolean changed;

    /**
     * Constructs an AdfChangedFlag with the 'changed' flag set to false
     */
    public AdfChangedFlag() {
        this(false);
    }

    AdfChangedFlag(boolean changed) {
        super(ADF_CHANGED_FLAG, booleanToBytes(changed), false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        this.changed = changed;
    }

    public final boolean isChanged() {
        return changed;
    }

    private static byte[] booleanToBytes(boolean changed) {
        if(changed) {
            return new byte[] {(byte)0xFF};
        }
        // A new byte[1] is zero-filled, so a clear flag encodes as the single byte 00.
        return new byte[1];
    }

    static class Parser implements Parsable<AdfChangedFlag> {
        public AdfChangedFlag parse(SeosTag objectTag, SeosTag parentTag, byte[] objectData) {
            DataValidator.length(objectData, 1, "Data");
            // Any nonzero byte reads as changed, so 01 parses to true and would encode back as FF.
            return new AdfChangedFlag(objectData[0] != 0);
        }

        public boolean canParse(SeosTag tag, SeosTag parentTag, byte[] data) {
            return tag.equals(ADF_CHANGED_FLAG);
        }
    }
}
