package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EccKeyPair;
import com.assaabloy.seos.access.crypto.EccPrivateKey;
import com.assaabloy.seos.access.crypto.EccPublicKey;
import com.assaabloy.seos.access.domain.AkeCertificate;

/**
 * Asymmetric authentication keyset using the Genesis key reference.
 */
public class GenesisAsymmetricAuthenticationKeyset extends AsymmetricAuthenticationKeysetImpl {

	/**
	 * Evaluates to 0xFF, or -1 as a signed byte. It is passed to the constructors that store it as
	 * given, so the global flag does not change it.
	 */
	private static final byte AKE_GENESIS_KEYREF = (byte) (0x80 | 0x7F);

	/**
	 * Initialize keyset with a terminal certificate, card root public key, static key and ephemeral key.
	 *
	 * @param global               determines whether global bit is set or not
	 * @param cardRootPublicKey    the card's root public key
	 * @param terminalCertificate  the certificate of the terminal's static key
	 * @param terminalStaticKey    the static key
	 * @param terminalEphemeralKey the ephemeral key
	 */
	public GenesisAsymmetricAuthenticationKeyset(
			final boolean global,
			final AkeCertificate terminalCertificate,
			final EccPublicKey cardRootPublicKey,
			final EccKeyPair terminalStaticKey,
			final EccKeyPair terminalEphemeralKey) {
		// Uses the constructor that takes a raw byte, so this reference is not recombined with the
		// global bit.
		super(AKE_GENESIS_KEYREF, global, terminalCertificate, cardRootPublicKey, terminalStaticKey,
				terminalEphemeralKey);
	}

	/**
	 * Initialize keyset with a terminal root private key, card root public key, static key and ephemeral key.
	 *
	 * @param global                 determines whether global bit is set or not
	 * @param cardRootPublicKey      the card's root public key
	 * @param terminalRootPrivateKey the private key used to sign the public key of the terminal's static key
	 * @param terminalStaticKey      the static key
	 * @param terminalEphemeralKey   the ephemeral key
	 */
	public GenesisAsymmetricAuthenticationKeyset(
			final boolean global,
			final EccPrivateKey terminalRootPrivateKey,
			final EccPublicKey cardRootPublicKey,
			final EccKeyPair terminalStaticKey,
			final EccKeyPair terminalEphemeralKey) {
		// The certificate is signed here from the static key, as in the parent class.
		super(AKE_GENESIS_KEYREF, global, terminalRootPrivateKey, cardRootPublicKey, terminalStaticKey,
				terminalEphemeralKey);
	}
}
