package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EccKeyPair;
import com.assaabloy.seos.access.crypto.EccPrivateKey;
import com.assaabloy.seos.access.crypto.EccPublicKey;
import com.assaabloy.seos.access.domain.AkeCertificate;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.internal.util.DataValidator;

public class AsymmetricAuthenticationKeysetImpl implements AsymmetricAuthenticationKeyset {

	private final byte keyReference;

	private final boolean global;

	private final AkeCertificate terminalCertificate;

	private final EccPublicKey cardRootPublicKey;

	private final EccKeyPair terminalStaticKey;

	private final EccKeyPair terminalEphemeralKey;

	public AsymmetricAuthenticationKeysetImpl(
			final KeyNumber keyNumber,
			final boolean global,
			final AkeCertificate terminalCertificate,
			final EccPublicKey cardRootPublicKey,
			final EccKeyPair terminalStaticKey,
			final EccKeyPair terminalEphemeralKey) {
		// Every argument is checked before any field is set, so a null input fails before anything
		// is stored.
		DataValidator.notNull(keyNumber, "keyNumber");
		DataValidator.notNull(terminalCertificate, "terminalCertificate");
		DataValidator.notNull(cardRootPublicKey, "cardRootPublicKey");
		DataValidator.notNull(terminalStaticKey, "terminalStaticKey");
		DataValidator.notNull(terminalEphemeralKey, "terminalEphemeralKey");

		// The key reference is computed once here, with the global bit applied, and is not
		// recomputed later.
		this.keyReference = keyNumber.keyReference(global);
		this.global = global;
		this.terminalCertificate = terminalCertificate;
		this.cardRootPublicKey = cardRootPublicKey;
		this.terminalStaticKey = terminalStaticKey;
		this.terminalEphemeralKey = terminalEphemeralKey;
	}

	public AsymmetricAuthenticationKeysetImpl(
			final KeyNumber keyNumber,
			final boolean global,
			final EccPrivateKey terminalRootPrivateKey,
			final EccPublicKey cardRootPublicKey,
			final EccKeyPair terminalStaticKey,
			final EccKeyPair terminalEphemeralKey) {
		DataValidator.notNull(keyNumber, "keyNumber");
		// terminalRootPrivateKey is used only to sign the certificate and is not stored.
		DataValidator.notNull(terminalRootPrivateKey, "terminalRootPrivateKey");
		DataValidator.notNull(cardRootPublicKey, "cardRootPublicKey");
		DataValidator.notNull(terminalStaticKey, "terminalStaticKey");
		DataValidator.notNull(terminalEphemeralKey, "terminalEphemeralKey");

		this.keyReference = keyNumber.keyReference(global);
		this.global = global;
		// Builds the certificate from the static public key, so the certificate always matches
		// terminalStaticKey.
		this.terminalCertificate = AkeCertificate.create(terminalStaticKey.getPublicKey(), terminalRootPrivateKey);
		this.cardRootPublicKey = cardRootPublicKey;
		this.terminalStaticKey = terminalStaticKey;
		this.terminalEphemeralKey = terminalEphemeralKey;
	}

	/**
	 * <p>Initialize a new keyset with provided key reference that requires a terminal certificate, static key and
	 * ephemeral key.</p>
	 *
	 * @param keyReference         key reference, used as given
	 * @param global               true if the key is used to authenticate against a global or local key on card
	 * @param terminalCertificate  the certificate of the static key of the terminal
	 * @param cardRootPublicKey    root public key of the card
	 * @param terminalStaticKey    static key of the terminal certificate
	 * @param terminalEphemeralKey ephemeral key of the terminal
	 */
	AsymmetricAuthenticationKeysetImpl(
			final byte keyReference,
			final boolean global,
			final AkeCertificate terminalCertificate,
			final EccPublicKey cardRootPublicKey,
			final EccKeyPair terminalStaticKey,
			final EccKeyPair terminalEphemeralKey) {
		// keyNumber is not checked here, because a primitive byte cannot be null.
		DataValidator.notNull(terminalCertificate, "terminalCertificate");
		DataValidator.notNull(cardRootPublicKey, "cardRootPublicKey");
		DataValidator.notNull(terminalStaticKey, "terminalStaticKey");
		DataValidator.notNull(terminalEphemeralKey, "terminalEphemeralKey");

		// Unlike the KeyNumber constructors, the reference is stored as given; the global flag
		// does not change it.
		this.keyReference = keyReference;
		this.global = global;
		this.terminalCertificate = terminalCertificate;
		this.cardRootPublicKey = cardRootPublicKey;
		this.terminalStaticKey = terminalStaticKey;
		this.terminalEphemeralKey = terminalEphemeralKey;
	}

	/**
	 * Initialize a new keyset with provided key reference; the terminal certificate is created from the static
	 * key's public key, signed with the terminal root private key.
	 *
	 * @param keyReference           key reference, used as given
	 * @param global                 true if the key is used to authenticate against a global or local key on card
	 * @param terminalRootPrivateKey private key used to sign the terminal certificate
	 * @param cardRootPublicKey      root public key of the card
	 * @param terminalStaticKey      static key whose public key is certified
	 * @param terminalEphemeralKey   ephemeral key of the terminal
	 */
	AsymmetricAuthenticationKeysetImpl(
			final byte keyReference,
			final boolean global,
			final EccPrivateKey terminalRootPrivateKey,
			final EccPublicKey cardRootPublicKey,
			final EccKeyPair terminalStaticKey,
			final EccKeyPair terminalEphemeralKey) {
		DataValidator.notNull(terminalRootPrivateKey, "terminalRootPrivateKey");
		DataValidator.notNull(cardRootPublicKey, "cardRootPublicKey");
		DataValidator.notNull(terminalStaticKey, "terminalStaticKey");
		DataValidator.notNull(terminalEphemeralKey, "terminalEphemeralKey");

		// The reference is stored as given, so callers must apply any global bit themselves.
		this.keyReference = keyReference;
		this.global = global;
		// The certificate is created eagerly, so a signing failure surfaces during construction.
		this.terminalCertificate = AkeCertificate.create(terminalStaticKey.getPublicKey(), terminalRootPrivateKey);
		this.cardRootPublicKey = cardRootPublicKey;
		this.terminalStaticKey = terminalStaticKey;
		this.terminalEphemeralKey = terminalEphemeralKey;
	}

	@Override
	public byte keyReference() {
		return keyReference;
	}

	@Override
	public boolean isGlobalKeyReference() {
		return global;
	}

	/**
	 * @return exposes the certificate used for authentication
	 */
	@Override
	public AkeCertificate terminalCertificate() {
		return terminalCertificate;
	}

	/**
	 * @return the root public key of the card
	 */
	@Override
	public EccPublicKey cardRootPublicKey() {
		return cardRootPublicKey;
	}

	/**
	 * @return exposes the static key of the terminal certificate
	 */
	@Override
	public EccKeyPair terminalStaticKey() {
		return terminalStaticKey;
	}

	/**
	 * @return exposes the ephemeral key of the terminal
	 */
	@Override
	public EccKeyPair terminalEphemeralKey() {
		return terminalEphemeralKey;
	}
}
