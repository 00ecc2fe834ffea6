/*
 * Creates session crypto in one of two ways. From an authentication result, it delegates key
 * derivation to SessionCryptoImpl. From an already established session, it passes the derived
 * encryption, MAC and key-encryption keys and the send sequence counter straight to the
 * constructor.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;

/**
 * Factory for creating key derivation and session encryption/decryption services.
 */
public final class CryptoFactory {

	private CryptoFactory() {
		// avoid instantiation, use static methods
	}

	public static SessionCrypto sessionCrypto(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, AuthenticationResult authenticationResult) {
		return SessionCryptoImpl.createSessionEncryptionService(encryptionAlgorithm, hashAlgorithm, authenticationResult);
	}

	/**
	 * No derivation happens on this path, so the session result must already hold all four keys
	 * and the counter.
	 */
	public static SessionCrypto sessionCrypto(SessionEstablishmentResult sessionEstablishmentResult) {
		return new SessionCryptoImpl(
				sessionEstablishmentResult.encryptionAlgorithm(),
				sessionEstablishmentResult.derivationResult().encryptionKey(),
				sessionEstablishmentResult.derivationResult().macKey(),
				sessionEstablishmentResult.derivationResult().kekEncryptionKey(),
				sessionEstablishmentResult.derivationResult().kekMacKey(),
				sessionEstablishmentResult.sendSequenceCounter());
	}
}
