/*
 * Keyset with a caller-supplied key list, stored by reference and returned unchanged from keys()
 * whatever algorithm is asked for; it extends the raw SymmetricKeysetObject type.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;

import java.util.List;

class GenericKeysetObject extends SymmetricKeysetObject {

    private List<SymmetricKey> keys;

    GenericKeysetObject(KeyNumber keyNumber, KeysetFlags flags, List<SymmetricKey> keys) {
        super(keyNumber, flags);
        this.keys = keys;
    }

    @Override
    protected List<SymmetricKey> keys(EncryptionAlgorithm encryptionAlgorithm) {
        return keys;
    }
}
