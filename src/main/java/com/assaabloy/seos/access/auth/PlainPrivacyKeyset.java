/*
 * Holds raw privacy encryption and MAC key bytes with a non-global key reference, and wraps them
 * as a key pair for whatever encryption algorithm the caller requests.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;

public final class PlainPrivacyKeyset implements PrivacyKeyset {
    private final byte keyRef;
    private final byte[] encryptionKey;
    private final byte[] macKey;

    public PlainPrivacyKeyset(KeyNumber keyNumber,
                              byte[] encryptionKey,
                              byte[] macKey)
    {
        // Privacy key references are always computed with global set to false.
        keyRef = keyNumber.keyReference(false);
        // Copies are stored so that later changes to the caller's arrays do not alter these keys.
        this.encryptionKey = ArrayUtils.copy(encryptionKey);
        this.macKey = ArrayUtils.copy(macKey);
    }

    @Override
    public final SymmetricKeyPair privacyKeys(EncryptionAlgorithm encryptionAlgorithm) {
        // A new pair is built on each call for the requested algorithm; the stored arrays are
        // given to SymmetricKeyBc as they are.
        return new SymmetricKeyPair(
                new SymmetricKeyBc(encryptionAlgorithm, encryptionKey),
                new SymmetricKeyBc(encryptionAlgorithm, macKey));
    }

    @Override
    public final byte keyReference() {
        return keyRef;
    }
}
