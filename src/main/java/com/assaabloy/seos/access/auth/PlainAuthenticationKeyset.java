package com.assaabloy.seos.access.auth;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * This implementation represents plain text key material.
 * In most cases it is advisable to derivate keys from seed as to not need to transmit keys in plain
 * text directly.
 */
public final class PlainAuthenticationKeyset implements SymmetricAuthenticationKeyset
{
    private final byte keyRef;
    private final byte[] encKey;
    private final byte[] macKey;
    private final boolean global;

    /**
     * @param keyNumber key reference, which identifies the key
     * @param global Decides whether this key will be used in the global SELECT context
     * @param encKey the encryption key
     * @param macKey the mac key
     */
    public PlainAuthenticationKeyset(KeyNumber keyNumber,
                                     boolean global,
                                     byte[] encKey, byte[] macKey)
    {
        this.global = global;
        // The key reference is resolved once here, because global cannot change afterwards.
        this.keyRef = keyNumber.keyReference(global);
        // The inputs are copied so that later changes to the caller's arrays do not alter the
        // stored keys.
        this.encKey = ArrayUtils.copy(encKey);
        this.macKey = ArrayUtils.copy(macKey);
    }

    @Override
    public final byte keyReference()
    {
        return keyRef;
    }

    @Override
    public final SymmetricKeyPair authenticationKeys(SelectionResult selectionResult)
    {
        final EncryptionAlgorithm encryptionAlgorithm = selectionResult.encryptionAlgorithm();

        // Fresh copies are handed out on every call, so a returned key never shares the stored
        // arrays.
        return new SymmetricKeyPair(
                new SymmetricKeyBc(encryptionAlgorithm, ArrayUtils.copy(encKey)),
                new SymmetricKeyBc(encryptionAlgorithm, ArrayUtils.copy(macKey)));
    }

    @Override
    public final boolean isGlobalKeyReference()
    {
        return global;
    }

}
