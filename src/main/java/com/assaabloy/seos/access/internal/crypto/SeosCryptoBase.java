/*
 * Shared base of the session crypto classes. It holds the encryption key, the MAC key, one
 * initialization vector and a padding flag, and sends encrypt, decrypt and MAC work to
 * SymmetricKey. The vector is set once in the constructor, so every encrypt and decrypt call uses
 * the same one. Subclasses reach the keys through encryptionKey and macKey and compute raw MACs
 * through calculateMac.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.crypto.SymmetricKey;

abstract class SeosCryptoBase implements SessionCrypto {

    private final SymmetricKey encryptionDecryptionKey;
    private final SymmetricKey macKey;
    private final byte[] initializationVector;
    private final boolean usePadding;

    SeosCryptoBase(SymmetricKey encryptionDecryptionKey, SymmetricKey macKey, boolean usePadding, byte[] initializationVector) {
        this.encryptionDecryptionKey = encryptionDecryptionKey;
        this.macKey = macKey;
        this.usePadding = usePadding;
        this.initializationVector = ArrayUtils.copy(initializationVector);
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return encryptionDecryptionKey.encrypt(data, initializationVector, usePadding);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return encryptionDecryptionKey.decrypt(data, initializationVector, usePadding);
    }

    /**
     * Returns the CMAC of the data under the MAC key without shortening it; subclasses trim the
     * result.
     */
    byte[] calculateMac(byte[] dataToMac) {
        return macKey.cmac(dataToMac);
    }

    SymmetricKey encryptionKey() {
        return encryptionDecryptionKey;
    }

    SymmetricKey macKey() {
        return macKey;
    }

}
