/*
 * Holds ready-made SymmetricKey objects for terminal privacy and returns them as a pair, with a
 * key reference computed as non-global.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;

public class PrivacyKeysetImpl implements PrivacyKeyset {
    private final byte keyRef;
    private final SymmetricKey encKey;
    private final SymmetricKey macKey;

    public PrivacyKeysetImpl(KeyNumber keyNumber, SymmetricKey encryptionKey, SymmetricKey macKey) {
        // The key reference is fixed at construction with global set to false.
        this.keyRef = keyNumber.keyReference(false);
        this.encKey = encryptionKey;
        this.macKey = macKey;
    }

    @Override
    public SymmetricKeyPair privacyKeys(EncryptionAlgorithm encryptionAlgorithm) {
        // The encryptionAlgorithm argument is not used; the keys keep whatever algorithm they were
        // built with.
        return new SymmetricKeyPair(encKey, macKey);
    }

    @Override
    public byte keyReference() {
        return keyRef;
    }
}
