/*
 * Extends the base keyset with the certificate, the card root public key and the terminal's static
 * and ephemeral ECC key pairs used for asymmetric authentication.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EccKeyPair;
import com.assaabloy.seos.access.crypto.EccPublicKey;
import com.assaabloy.seos.access.domain.AkeCertificate;

public interface AsymmetricAuthenticationKeyset extends AuthenticationKeyset {

	AkeCertificate terminalCertificate();

	EccPublicKey cardRootPublicKey();

	EccKeyPair terminalStaticKey();

	EccKeyPair terminalEphemeralKey();

}
