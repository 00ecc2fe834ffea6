/*
 * Holds keyset flag bytes and answers bit queries on them. The first byte carries key type,
 * contact, contactless, disabled and a marker for a second byte, which can add AKE and
 * shared-secret bits. The array is copied both in and out, so each instance keeps its own bytes.
 * The Builder gathers the common settings and packs them into first-byte bits for subclasses.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.internal.util.BitOperation;
import com.assaabloy.seos.access.internal.util.DataValidator;

public class KeysetFlags {

    protected static final int AKE_KEY_BIT = 1;

    protected static final int SECRET_KEY_FLAG = 5;

    protected static final int KEY_TYPE_BIT = 0;

    protected static final int CONTACT_FLAG_BIT = 1;

    protected static final int CONTACTLESS_FLAG_BIT = 2;

    protected static final int TWO_OCTET_FLAGS_BIT = 4;

    protected static final int DISABLED_BIT = 6;

    protected final byte[] flags;

    /**
     * Only PRIVACY_KEY has type flag 1 and the other three share 0, so bit 0 alone separates
     * privacy keys from the rest.
     */
    protected enum KeyType {
        PRIVACY_KEY(0x01),
        AUTHENTICATION_KEY(0x00),
        AUTHENTICATION_KEY_AKE(0x00),
        SHARED_SECRET(0x00);

        final int keyTypeFlag;

        KeyType(int keyTypeFlag) {
            this.keyTypeFlag = keyTypeFlag;
        }
    }

    KeysetFlags(byte[] flags) {
        this.flags = ArrayUtils.copy(flags);
    }

    byte[] encode() {
        return ArrayUtils.copy(flags);
    }

    public boolean isContactEnabled() {
        return BitOperation.isBitSet(flags[0], CONTACT_FLAG_BIT);
    }

    public boolean isContactlessEnabled() {
        return BitOperation.isBitSet(flags[0], CONTACTLESS_FLAG_BIT);
    }

    public boolean isKeyDisabled() {
        return BitOperation.isBitSet(flags[0], DISABLED_BIT);
    }

    public int getFlagSize() {
        return flags.length;
    }

    boolean isSetInSecondByte(int flagIndex) {
        return isSetInSecondByte(flags, flagIndex);
    }

    /**
     * Reads flags[1] only when bit 4 of the first byte is set, so one-byte flags never index past
     * the array.
     */
    static boolean isSetInSecondByte(byte[] flags, int flagIndex) {
        return BitOperation.isBitSet(flags[0], TWO_OCTET_FLAGS_BIT)
                && BitOperation.isBitSet(flags[1], flagIndex);
    }

    KeyType getKeyType() {
        return getKeyType(flags);
    }

    /**
     * Checks the privacy bit, then the AKE bit, then the shared-secret bit. For {0x10, 0x22}, bit
     * 0 is clear, bit 4 is set and byte two has bits 1 and 5 set, so the result is
     * AUTHENTICATION_KEY_AKE.
     */
    protected static KeyType getKeyType(byte[] flags) {
        if (BitOperation.isBitSet(flags[0], KEY_TYPE_BIT)) {
            return KeyType.PRIVACY_KEY;
        }
        if (isSetInSecondByte(flags, AKE_KEY_BIT)) {
            return KeyType.AUTHENTICATION_KEY_AKE;
        }
        if (isSetInSecondByte(flags, SECRET_KEY_FLAG)) {
            return KeyType.SHARED_SECRET;
        }
        return KeyType.AUTHENTICATION_KEY;
    }

    /**
     * Self-typed so that subclass builders chain without casts; contact and contactless start null
     * and are validated as non-null in commonFlags.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder> {

        protected Boolean contact;

        protected Boolean contactless;

        protected boolean keyDisabled = false;

        Builder() {
        }

        public T withContact(boolean contact) {
            this.contact = contact;
            return (T) this;
        }

        public T withContactless(boolean contactless) {
            this.contactless = contactless;
            return (T) this;
        }

        public T withKeyDisabled() {
            this.keyDisabled = true;
            return (T) this;
        }

        /**
         * Packs only first-byte bits and never sets bit 4 or any second-byte bit. A privacy key
         * with contact on, contactless off and not disabled gives 0x03.
         */
        int commonFlags(KeyType keyType) {
            DataValidator.notNull(contact, "contact");
            DataValidator.notNull(contactless, "contactless");
            int flags = 0;
            flags = BitOperation.setBit(flags, KEY_TYPE_BIT, keyType.keyTypeFlag);
            flags = BitOperation.setBit(flags, CONTACT_FLAG_BIT, contact.booleanValue());
            flags = BitOperation.setBit(flags, CONTACTLESS_FLAG_BIT, contactless.booleanValue());
            flags = BitOperation.setBit(flags, DISABLED_BIT, keyDisabled);
            return flags;
        }
    }
}
