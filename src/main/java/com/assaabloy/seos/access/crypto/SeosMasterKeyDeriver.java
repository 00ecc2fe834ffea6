/*
 * Turns one master key into session keys for a selected application: an encryption key and a mac
 * key always, plus a KEK pair on request. The constructors take the key number, OID, diversifier
 * and algorithm pair either directly or from a SelectionResult, and keep the OID and diversifier
 * as their SEOS byte encodings. Each key comes from computeDerivedKey, which builds a label that
 * differs only in its role constant and a context shared by all keys, then asks the master key for
 * an SP800-108 derivation.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * Derives session keys from a master key using the NIST SP800-108 key derivation of the master key.
 * The context is built from the algorithm ids, the key reference, the OID and the diversifier.
*/
public final class SeosMasterKeyDeriver {
    private static final byte[] LABEL = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] KEY_LENGTH_IN_BITS = { 0, -128 };

    /**
     * Role bytes placed in the label. Each one yields a distinct key from the same master key and
     * context, so swapping two of these values swaps the resulting keys.
     */
    private static final byte ENC_KEY_CONSTANT = 0x04;
    private static final byte MAC_KEY_CONSTANT = 0x06;
    private static final byte KEK_ENC_KEY_CONSTANT = 0x05;
    private static final byte KEK_MAC_KEY_CONSTANT = 0x07;
    private static final byte SEPARATOR = 0;

    private final KeyNumber keyNumber;
    private final byte[] oid;
    private final byte[] diversifier;
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final HashAlgorithm hashAlgorithm;

    public SeosMasterKeyDeriver(KeyNumber keyNumber,
        Oid oid,
        Diversifier diversifier,
        EncryptionAlgorithm encryptionAlgorithm,
        HashAlgorithm hashAlgorithm) {

        DataValidator.notNull(keyNumber, "keyNumber");
        DataValidator.notNull(oid, "oid");
        DataValidator.notNull(diversifier, "diversifier");
        DataValidator.notNull(encryptionAlgorithm, "encryptionAlgorithm");
        DataValidator.notNull(hashAlgorithm, "hashAlgorithm");

        this.keyNumber = keyNumber;
        this.oid = oid.seosData();
        this.diversifier = diversifier.seosData();
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
    }

    public SeosMasterKeyDeriver(KeyNumber keyNumber, SelectionResult selectionResult) {
        DataValidator.notNull(keyNumber, "keyNumber");
        DataValidator.notNull(selectionResult, "selectionResult");

        this.keyNumber = keyNumber;
        this.oid = selectionResult.selectedAdf().seosData();
        this.diversifier = selectionResult.diversifier().seosData();
        this.encryptionAlgorithm = selectionResult.encryptionAlgorithm();
        this.hashAlgorithm = selectionResult.hashAlgorithm();
    }

    public final KeyDerivationResult deriveFromMasterKey(byte[] masterKey, boolean deriveKek) {
        DataValidator.notNull(masterKey, "masterKey");
        // The raw bytes are wrapped as a key of this deriver's algorithm, and then the shared
        // derivation path runs.
        return deriveFromMasterKey(new SymmetricKeyBc(encryptionAlgorithm, masterKey), deriveKek);
    }

    public final KeyDerivationResult deriveFromMasterKey(SymmetricKey masterKey, boolean deriveKek) {
        DataValidator.notNull(masterKey, "masterKey");

        SymmetricKey encryptionKey = computeDerivedKey(masterKey, ENC_KEY_CONSTANT);
        SymmetricKey macKey = computeDerivedKey(masterKey, MAC_KEY_CONSTANT);

        SymmetricKey kekEncryptionKey = null;
        SymmetricKey kekMacKey = null;

        // KEK keys stay null unless requested. This satisfies KeyDerivationResult's rule that both
        // KEK keys are set or neither is.
        if (deriveKek) {
            kekEncryptionKey = computeDerivedKey(masterKey, KEK_ENC_KEY_CONSTANT);
            kekMacKey = computeDerivedKey(masterKey, KEK_MAC_KEY_CONSTANT);
        }

        return new KeyDerivationResult(encryptionKey, macKey, kekEncryptionKey, kekMacKey);
    }

    private SymmetricKey computeDerivedKey(SymmetricKey symmetricKey, byte derivationConstant) {
        // The label is LABEL, role constant, SEPARATOR and KEY_LENGTH_IN_BITS, fifteen bytes in
        // total. For ENC_KEY_CONSTANT the twelfth byte is 0x04, and every other byte is the same
        // for all four roles.
        byte[] label = new FluentOutputStream()
            .write(LABEL)
            .write(derivationConstant)
            .write(SEPARATOR)
            .write(KEY_LENGTH_IN_BITS)
            .toByteArray();

        // The context is identical for every key of one deriver, so only the label tells the keys
        // apart. Reordering these writes, or changing the OID or diversifier encoding, changes
        // every derived key.
        byte[] context = new FluentOutputStream()
            .write(encryptionAlgorithm.algorithmId())
            .write(hashAlgorithm.algorithmId())
            .write(keyNumber.keyReference(false))
            .write(oid)
            .write(diversifier)
            .toByteArray();

        // Derives one key from the master key, passing counter start 1 with the label and context.
        return symmetricKey.deriveNIST_800_108(label, 1, context);
    }
}
