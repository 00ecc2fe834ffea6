/*
 * Holds the same keyset shape as the plain variant but as ready-built SymmetricKey objects, so
 * keys() ignores its algorithm argument. The encryption and MAC keys must be non-null; the KEK
 * pair is optional.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.internal.util.DataValidator;

import java.util.ArrayList;
import java.util.List;

public class PrivacyKeysetObject extends SymmetricKeysetObject<PrivacyKeysetFlags> {
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;

    private final SymmetricKey kekEncKey;
    private final SymmetricKey kekMacKey;

    public PrivacyKeysetObject(KeyNumber keyNumber, PrivacyKeysetFlags flags, SymmetricKey encryptionKey, SymmetricKey macKey) {
        this(keyNumber, flags, encryptionKey, macKey, null, null);
    }

    public PrivacyKeysetObject(KeyNumber keyNumber, PrivacyKeysetFlags flags, SymmetricKey encryptionKey, SymmetricKey macKey,
                               SymmetricKey kekEncKey, SymmetricKey kekMacKey) {
        super(keyNumber, flags);
        DataValidator.notNull(encryptionKey, "encryptionKey");
        this.encryptionKey = encryptionKey;
        DataValidator.notNull(macKey, "macKey");
        this.macKey = macKey;
        // The KEK keys are not checked here; keys() treats them as a pair.
        this.kekEncKey = kekEncKey;
        this.kekMacKey = kekMacKey;
    }

    @Override
    protected List<SymmetricKey> keys(EncryptionAlgorithm encryptionAlgorithm) {
        List<SymmetricKey> keys = new ArrayList<>();

        // The order is KEK encryption, KEK MAC, encryption, MAC. If either KEK key is null, both
        // are omitted.
        if (kekEncKey != null && kekMacKey != null) {
            keys.add(kekEncKey);
            keys.add(kekMacKey);
        }
        keys.add(encryptionKey);
        keys.add(macKey);

        return keys;
    }

    /**
     * Returns the stored instance itself, not a copy.
     */
    public SymmetricKey getEncryptionKey() {
        return encryptionKey;
    }
    public SymmetricKey getMacKey() {
        return macKey;
    }
}
