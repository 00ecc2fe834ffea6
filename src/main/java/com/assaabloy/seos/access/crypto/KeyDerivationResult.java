package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.util.DataValidator;

/**
 * Class represents the result of derivation during session establishment (from master key or PIN).
 * In order to use shielded channel it is possible to derive the KEK keys as well.
 * @see SessionEstablishmentResult
 */
public class KeyDerivationResult {
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    private final SymmetricKey kekEncryptionKey;
    private final SymmetricKey kekMacKey;

    /**
     * Constructor to be used whenever the class represents derivation result without KEK (Key
     * Encryption Key) keys.
     * @param encryptionKey Basic (not KEK) encryption key.
     * @param macKey Basic (not KEK) mac key.
     * @see KeyDerivationResult#KeyDerivationResult(SymmetricKey, SymmetricKey, SymmetricKey,
     * SymmetricKey)
     */
    public KeyDerivationResult(SymmetricKey encryptionKey, SymmetricKey macKey) {
        // Leaves both KEK keys null, which the pairing check below accepts.
        this(encryptionKey, macKey, null, null);
    }

    /**
     * Constructor to be used whenever the class represents derivation result with KEK (Key
     * Encryption Key) derived keys. The KEK keys must either both be set or both be null.
     * @param encryptionKey Basic (not KEK) encryption key.
     * @param macKey Basic (not KEK) mac key.
     * @param kekEncryptionKey KEK encryption key.
     * @param kekMacKey KEK mac key.
     */
    public KeyDerivationResult(
        SymmetricKey encryptionKey,
        SymmetricKey macKey,
        SymmetricKey kekEncryptionKey,
        SymmetricKey kekMacKey) {

        // The basic keys are required; only the KEK keys are optional.
        DataValidator.notNull(encryptionKey, "encryptionKey");
        DataValidator.notNull(macKey, "macKey");

        // The KEK keys are all or nothing: exactly one null key is rejected, so callers may test a
        // single KEK key to know whether both are present.
        if ((kekEncryptionKey == null) != (kekMacKey == null)) {
            throw new IllegalArgumentException("Both KEK keys (enc and mac) must be set if KEK is enabled");
        }
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        this.kekEncryptionKey = kekEncryptionKey;
        this.kekMacKey = kekMacKey;
    }

    /**
     * Returns the (not KEK) encryption key.
     * @return Encryption key.
     */
    public SymmetricKey encryptionKey() {
        return encryptionKey;
    }

    /**
     * Returns the (not KEK) mac key.
     * @return Mac key.
     */
    public SymmetricKey macKey() {
        return macKey;
    }

    /**
     * Returns the KEK encryption key. May
     * be null if KEK key derivation is not used.
     * @return KEK encryption key or null.
     */
    public SymmetricKey kekEncryptionKey() {
        return kekEncryptionKey;
    }

    /**
     * Returns the KEK mac key. May
     * be null if KEK key derivation is not used.
     * @return KEK mac key or null.
     */
    public SymmetricKey kekMacKey() {
        return kekMacKey;
    }
}
