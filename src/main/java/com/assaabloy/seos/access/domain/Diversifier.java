/*
 * Wraps diversifier bytes under tag 0xCF with the diversifier priority, and supplies a parser that
 * rebuilds the object from raw tag data.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;

/**
 * Diversifier object holding up to 14 bytes of data.
 */
public final class Diversifier extends WritableSeosObjectBase {

    public static final SeosTag DIVERSIFIER_TAG = new SeosTag(0xCF);

    private static final int MAX_DIVERSIFIER_DATA_SIZE = 14;

    public Diversifier(byte[] data) {
        super(DIVERSIFIER_TAG, data, true, AmrObjectPriority.DIVERSIFIER_PRIORITY);
        // Runs after super because Java requires super first; it accepts 0 to 14 bytes, so empty
        // data passes while 15 bytes is rejected.
        DataValidator.length(data, 0, MAX_DIVERSIFIER_DATA_SIZE, "data");
    }

    @Override
    public final String toString() {
        return "Diversifier{" +
                "data=" + HexUtils.toHex(seosData()) +
                '}';
    }

    static class Parser implements Parsable<Diversifier> {

        @Override
        public Diversifier parse(SeosTag tag, SeosTag parentTag, byte[] data) {
            return new Diversifier(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parentTag, byte[] data) {
            // Matches on the tag alone, ignoring the parent tag and the data.
            return tag.equals(DIVERSIFIER_TAG);
        }
    }
}
