/*
 * Wraps prebuilt encryption and MAC SymmetricKey objects as a symmetric authentication keyset,
 * fixing the key reference byte at construction from the key number and the global flag.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;

public final class SymmetricAuthenticationKeysetImpl implements SymmetricAuthenticationKeyset
{
    private final byte keyRef;
    private final SymmetricKey encKey;
    private final SymmetricKey macKey;
    private final boolean global;

    public SymmetricAuthenticationKeysetImpl(KeyNumber keyNumber,
                                             boolean global,
                                             SymmetricKey encKey,
                                             SymmetricKey macKey)
    {
        this.global = global;
        // Computed once here, so the stored global flag and the reference byte always agree.
        this.keyRef = keyNumber.keyReference(global);
        this.encKey = encKey;
        this.macKey = macKey;
    }

    @Override
    public final byte keyReference()
    {
        return keyRef;
    }

    @Override
    public final SymmetricKeyPair authenticationKeys(SelectionResult selectionResult)
    {
        // The selection result is ignored, so every call returns the same two key objects whatever
        // application or algorithm was selected.
        return new SymmetricKeyPair(encKey, macKey);
    }

    @Override
    public final boolean isGlobalKeyReference()
    {
        return global;
    }

}
