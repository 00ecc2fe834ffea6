/*
 * Holds one keyset made of an encryption key and a MAC key, with an optional second pair used as a
 * static KEK. The six-argument constructor builds on the four-argument one and accepts only flags
 * that call for a static KEK. keys() then lists the KEK pair ahead of the main pair.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.DataValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * One SE keyset holding an encryption key and a MAC key, optionally together with a static KEK key pair.
 */
public final class AuthenticationKeysetObject extends SymmetricKeysetObject<AuthenticationKeysetFlags> {

    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    /**
     * Not final because the four-argument constructor already sets it to null and the six-argument
     * constructor assigns it again after delegating; null means no static KEK.
     */
    private SymmetricKeyPair kekKeyPair;

    public AuthenticationKeysetObject(
            KeyNumber keyNumber,
            AuthenticationKeysetFlags flags,
            SymmetricKey encryptionKey,
            SymmetricKey macKey) {
        super(keyNumber, flags);
        DataValidator.notNull(encryptionKey, "encryptionKey");
        this.encryptionKey = encryptionKey;
        DataValidator.notNull(macKey, "macKey");
        this.macKey = macKey;
        kekKeyPair = null;
    }

    public AuthenticationKeysetObject(KeyNumber keyNumber,
                                      AuthenticationKeysetFlags flags,
                                      SymmetricKey encryptionKey,
                                      SymmetricKey macKey,
                                      SymmetricKey kekEncKey,
                                      SymmetricKey kekMacKey) {
        this(keyNumber, flags, encryptionKey, macKey);
        // The check runs only after delegation, since this(...) must come first. Flags without the
        // static-KEK requirement are rejected, so a keyset never holds a KEK its flags do not
        // declare.
        if (!flags.isStaticKekRequired()) {
            throw new IllegalArgumentException("Static KEK flag must be set on keyset containing static KEK");
        }
        kekKeyPair = new SymmetricKeyPair(kekEncKey, kekMacKey);
    }

    public final SymmetricKey getEncryptionKey() {
        return encryptionKey;
    }

    public final SymmetricKey getMacKey() {
        return macKey;
    }

    @Override
    protected final List<SymmetricKey> keys(EncryptionAlgorithm encryptionAlgorithm) {
        List<SymmetricKey> keys = new ArrayList<>();
        if (kekKeyPair != null) {
            keys.add(kekKeyPair.encryptionKey());
            keys.add(kekKeyPair.macKey());
        }
        keys.add(encryptionKey);
        keys.add(macKey);
        return keys;
    }
}
