/*
 * Wraps a single shared secret as a symmetric keyset whose flags come from
 * SharedSecretKeysetFlags.build(). keys() yields one SymmetricKeyBc built from that secret for the
 * requested algorithm.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;

import java.util.Collections;
import java.util.List;

/**
 * A SharedSecretKeysetObject where the key material is not encrypted.
 */
public class PlainSharedSecretKeysetObject extends SymmetricKeysetObject<SharedSecretKeysetFlags> {
    private final byte[] sharedSecret;

    public PlainSharedSecretKeysetObject(KeyNumber keyNumber, byte[] sharedSecret) {
        super(keyNumber, SharedSecretKeysetFlags.build());
        this.sharedSecret = ArrayUtils.copy(sharedSecret);
    }

    @Override
    protected List<SymmetricKey> keys(EncryptionAlgorithm encryptionAlgorithm) {
        // The result always holds exactly one key, and singletonList makes it immutable.
        return Collections.singletonList(new SymmetricKeyBc(encryptionAlgorithm, sharedSecret));
    }
}
