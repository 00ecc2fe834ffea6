/*
 * Holds the raw content of an object whose tag lies outside the card's reserved range, at data
 * priority. Its Parser accepts exactly such tags and keeps the data unchanged.
 */
package com.assaabloy.seos.access.domain;

/**
 * A caller-defined data object: any tag outside the reserved range, with its raw content.
 */
public final class DataObject extends WritableSeosObjectBase {

    public DataObject(SeosTag seosTag, byte[] data) {
        super(seosTag, data, false, AmrObjectPriority.DATA_PRIORITY);
    }

    static class Parser implements Parsable<DataObject> {

        @Override
        public DataObject parse(SeosTag tag, SeosTag nestedTag, byte[] data) {
            return new DataObject(tag, data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag nestedTag, byte[] data) {
            // The nested tag and the data play no part; for example FF45 is refused and DF01 is
            // accepted.
            return !tag.isInSeosReservedRange();
        }
    }
}
