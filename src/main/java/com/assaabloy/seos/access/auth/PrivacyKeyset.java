package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * Privacy keyset needed for terminal privacy.
 */
public interface PrivacyKeyset {
    /**
     * Generate keys for privacy, based on encryption algorithm
     *
     * @param encryptionAlgorithm algorithm used for enc/dec
     * @return {@link SymmetricKeyPair} to be used for privacy
     */
    SymmetricKeyPair privacyKeys(EncryptionAlgorithm encryptionAlgorithm);

    /**
     * Key reference byte used during authentication.
     *
     * @return key reference
     */
    byte keyReference();
}
