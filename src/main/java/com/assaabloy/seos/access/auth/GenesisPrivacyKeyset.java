/*
 * Privacy keyset that does no real cryptography: its key reference is zero, and both keys of the
 * pair are stubs that return fixed outputs.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

import java.util.Arrays;

public final class GenesisPrivacyKeyset implements PrivacyKeyset {

    @Override
    public final SymmetricKeyPair privacyKeys(EncryptionAlgorithm encryptionAlgorithm) {
        return new SymmetricKeyPair(new GenesisSymmetricKey(), new GenesisSymmetricKey());
    }

    @Override
    public final byte keyReference() {
        return 0x00;
    }

    static class GenesisSymmetricKey extends SymmetricKeyBc {
        /**
         * decrypt returns a new copy of this array on each call, so callers can modify the result
         * without changing the constant.
         */
        private static final byte[] EMPTY_OID_AND_DIVERSIFIER = { 0x06, 0x00, (byte) 0xCF, 0x00 };

        GenesisSymmetricKey() {
            // The key bytes passed to the superclass are never used by the overridden methods
            // below.
            super(EncryptionAlgorithm.AES_128, new byte[EncryptionAlgorithm.AES_128.blockSize()]);
        }

        @Override
        public byte[] decrypt(byte[] data, byte[] iv, boolean usePadding) {
            return Arrays.copyOf(EMPTY_OID_AND_DIVERSIFIER, EMPTY_OID_AND_DIVERSIFIER.length);
        }

        @Override
        public byte[] encrypt(byte[] data, byte[] iv, boolean usePadding) {
            // Ignores its data, IV and padding arguments.
            return new byte[0];
        }

        @Override
        public byte[] cmac(byte[] data) {
            // Returns null instead of a MAC, so callers must handle a null result.
            return null;
        }
    }
}
