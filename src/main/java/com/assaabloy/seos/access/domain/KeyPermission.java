/*
 * Describes a permission granted by a key, as a key number plus global and optional markers, and
 * converts it to and from a single qualifier byte. dataReferenceQualifier builds the byte from the
 * key's reference and the optional bit, and fromData splits a byte back into its parts. Equality
 * and hashing cover all three fields.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.BitOperation;
import com.assaabloy.seos.access.internal.util.DataValidator;

public final class KeyPermission implements Permission {

    private static final byte FIVE_BIT_FILTER = 0x1f;

    private static final int OPTIONAL_FLAG = 6;

    private static final int GLOBAL_FLAG = 7;

    private final KeyNumber keyNumber;

    private final boolean globalKey;

    private final boolean optional;

    public KeyPermission(KeyNumber keyNumber,
                         boolean globalKey,
                         boolean optional) {
        DataValidator.notNull(keyNumber, "keyNumber");
        this.keyNumber = keyNumber;

        this.globalKey = globalKey;
        this.optional = optional;
    }

    @Override
    public final byte dataReferenceQualifier() {
        // Starts from the key number's reference for the chosen global setting, then forces bit 6
        // to match optional, so the same key gives two qualifiers that differ only in 0x40.
        return BitOperation.setBit(keyNumber.keyReference(globalKey), OPTIONAL_FLAG, optional);
    }

    public final KeyNumber keyNumber() {
        return keyNumber;
    }

    public final boolean isGlobalKey() {
        return globalKey;
    }

    public final boolean isOptional() {
        return optional;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        KeyPermission that = (KeyPermission) o;

        if (globalKey != that.globalKey) return false;
        if (optional != that.optional) return false;
        return keyNumber == that.keyNumber;
    }

    @Override
    public final int hashCode() {
        int result = keyNumber.hashCode();
        result = 31 * result + (globalKey ? 1 : 0);
        result = 31 * result + (optional ? 1 : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "KeyPermission{" +
                "keyNumber=" + keyNumber +
                ", globalKey=" + globalKey +
                ", optional=" + optional +
                '}';
    }

    static KeyPermission fromData(byte data) {
        // Bit 6 (0x40) gives optional, bit 7 (0x80) gives global and the low five bits give the
        // key reference; for 0xC3 that is optional, global and reference 0x03.
        boolean optional = BitOperation.isBitSet(data, OPTIONAL_FLAG);
        boolean global = BitOperation.isBitSet(data, GLOBAL_FLAG);
        return new KeyPermission(KeyNumber.fromKeyRef((byte) (data & FIVE_BIT_FILTER)), global, optional);
    }
}
