/*
 * A base for a tag plus data payload, both required non-null at construction. equals compares the
 * tag and data content against any SeosObject, so instances of different classes can be equal.
 * hashCode combines the tag hash with the array content hash, matching equals.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;

import java.util.Arrays;

/**
 * Convenience wrapper for a Seos tag and its corresponding data.
 */
abstract class SeosObjectBase implements SeosObject {

    private static final int HASH_CODE_CONSTANT = 31;

    private final SeosTag seosTag;
    private final byte[] data;

    SeosObjectBase(SeosTag seosTag, byte[] data) {
        DataValidator.notNull(seosTag, "seosTag");
        DataValidator.notNull(data, "data");

        this.seosTag = seosTag;
        this.data = ArrayUtils.copy(data);
    }

    /**
     * Unique identifier for this object
     */
    @Override
    public SeosTag seosTag() {
        return seosTag;
    }

    /**
     * Data payload for this object.
     */
    @Override
    public byte[] seosData() {
        return ArrayUtils.copy(data);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SeosObject)) return false;

        SeosObject that = (SeosObject) o;

        // Arrays.equals compares contents, read from the other object through seosData().
        return seosTag.equals(that.seosTag()) && Arrays.equals(data, that.seosData());
    }

    @Override
    public int hashCode() {
        int result = seosTag.hashCode();
        // The result is 31 * tag hash + Arrays.hashCode(data), so equal tags and equal byte
        // contents give equal hashes.
        result = HASH_CODE_CONSTANT * result + Arrays.hashCode(data);
        return result;
    }

    @Override
    public String toString() {
        // Data is printed as hex through HexUtils.
        return "SeosObjectBase{" +
                "tag=" + seosTag +
                ", data=" + HexUtils.toHex(data) +
                '}';
    }
}
