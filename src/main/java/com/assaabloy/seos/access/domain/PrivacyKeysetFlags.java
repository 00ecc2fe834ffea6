/*
 * A one-byte flag set for privacy keysets that adds bit 7, privacy enabled, to the common bits
 * built by KeysetFlags. The Builder defaults to privacy enabled, and fromKeysetData reads the
 * flags from the first byte of raw keyset data.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.BitOperation;

import java.util.Arrays;

public class PrivacyKeysetFlags extends KeysetFlags {

    private static final int PRIVACY_ENABLED_BIT = 7;

    PrivacyKeysetFlags(byte[] flags) {
        super(flags);
    }

    public boolean isPrivacyEnabled() {
        return BitOperation.isBitSet(flags[0], PRIVACY_ENABLED_BIT);
    }

    static PrivacyKeysetFlags fromKeysetData(byte[] data) {
        // Arrays.copyOf with length 1 keeps only byte 0, and an empty input yields a single zero
        // byte.
        return new PrivacyKeysetFlags(Arrays.copyOf(data, 1));
    }

    public static class Builder extends KeysetFlags.Builder<Builder> {

        private boolean privacyEnabled = true;

        public Builder withPrivacyDisabled() {
            privacyEnabled = false;
            return this;
        }

        public PrivacyKeysetFlags build() {
            int keyFlags = commonFlags(KeysetFlags.KeyType.PRIVACY_KEY);
            // The common key-type bits are computed first, then bit 7 is set or cleared from
            // privacyEnabled, so withPrivacyDisabled() affects only that bit.
            keyFlags = BitOperation.setBit(keyFlags, PRIVACY_ENABLED_BIT, privacyEnabled);
            return new PrivacyKeysetFlags(new byte[]{BitOperation.asByte(keyFlags)});
        }
    }


}
