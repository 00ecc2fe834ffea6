package com.assaabloy.seos.access.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.internal.crypto.CryptoFactory;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

/**
 * Class represents the result of a SEOS session establishment process.
 * The session data may be preserved and later used to create a SessionCrypto instance for a given
 * physical connection.
 */
public class SessionEstablishmentResult {
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final KeyDerivationResult derivationResult;
    private final byte[] sendSequenceCounter;

    /**
     * Constructs a SessionEstablishmentResult given :
     * @param encryptionAlgorithm Encryption algorithm that has been used in the corresponding
     * transfer.
     * @param derivationResult Keys that were derived and used in the corresponding transfer.
     * @param sendSequenceCounter Send sequence counter of the session; a copy is stored.
     */
    public SessionEstablishmentResult(EncryptionAlgorithm encryptionAlgorithm,
        KeyDerivationResult derivationResult,
        byte[] sendSequenceCounter) {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.derivationResult = derivationResult;
        // The counter is copied both on the way in and on the way out, so later changes to the
        // caller's array do not reach the stored counter.
        this.sendSequenceCounter = ArrayUtils.copy(sendSequenceCounter);
    }

    public KeyDerivationResult derivationResult() {
        return derivationResult;
    }

    public byte[] sendSequenceCounter() {
        return ArrayUtils.copy(sendSequenceCounter);
    }

    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * Returns true if the establishment result contains KEK keys; these are only present when the
     * shielded channel option is used.
     *
     * @return True if the crypto contains KEK keys, otherwise false.
     */
    public boolean containsKekKeys() {
    	if(derivationResult.kekEncryptionKey() != null) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

    /**
     * Returns the KEK key pair created using the shielded channel option.
     *
     * @return KEK key pair, or null if KEK keys have not been established.
     */
    public SymmetricKeyPair kekKeyPair() {
        // With no KEK keys this returns null and does not throw.
        if (!containsKekKeys()) {
            return null;
        }
    	// SymmetricKeyPair throws if the two KEK keys use different algorithms.
    	return new SymmetricKeyPair(derivationResult.kekEncryptionKey(),
    			derivationResult.kekMacKey());
    }

    /**
     * Creates the session crypto for this establishment result.
     *
     * @return SessionCrypto object from which a Channel Crypto object can be constructed.
     */
    public SessionCrypto sessionCrypto() {
        return CryptoFactory.sessionCrypto(this);
    }
}
