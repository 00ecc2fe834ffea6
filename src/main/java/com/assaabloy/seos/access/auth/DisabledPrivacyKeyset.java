/*
 * Privacy keyset that supplies only a key reference; any request for privacy keys throws
 * SeosException.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.util.SeosException;

public final class DisabledPrivacyKeyset implements PrivacyKeyset {

    private final byte keyRef;

    public DisabledPrivacyKeyset(KeyNumber keyNumber) {
        // The reference is always computed with global set to false, whatever key number is given.
        this.keyRef = keyNumber.keyReference(false);
    }

    @Override
    public final SymmetricKeyPair privacyKeys(EncryptionAlgorithm encryptionAlgorithm) {
        throw new SeosException("Disabled privacy key does not support privacy cryptography");
    }

    @Override
    public final byte keyReference() {
        return keyRef;
    }
}
