package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.util.DataValidator;

/**
 * Class represents a symmetric key pair containing an encryption and mac key. This is typically just
 * a key holder to be passed around in arguments and results for better readability.
 * As symmetric keys are sensitive they should be destroyed after usage.
 *
 * @see SymmetricKey#destroy()
 */
public class SymmetricKeyPair {
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;

    /**
     * Both keys must be non-null and share one encryption algorithm; otherwise construction throws
     * IllegalArgumentException.
     */
    public SymmetricKeyPair(SymmetricKey encryptionKey, SymmetricKey macKey) {
        DataValidator.notNull(encryptionKey, "encryptionKey");
        DataValidator.notNull(macKey, "macKey");

        if (encryptionKey.algorithm() != macKey.algorithm()) {
            throw new IllegalArgumentException(
                "Both keys in a symmetric key pair must use same encryption algorithm");
        }

        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    /**
     * Returns the encryption key from the pair.
     * @return Encryption key.
     */
    public SymmetricKey encryptionKey() {
        return encryptionKey;
    }

    /**
     * Returns the mac key from the pair.
     * @return Mac key.
     */
    public SymmetricKey macKey() {
        return macKey;
    }

    /**
     * Returns the symmetric encryption algorithm used by this key pair.
     * @return Symmetric encryption algorithm.
     */
    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionKey.algorithm();
    }
}
