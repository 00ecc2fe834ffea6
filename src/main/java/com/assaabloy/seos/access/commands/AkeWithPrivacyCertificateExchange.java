package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

/**
 * Certificate exchange step of the AKE with terminal privacy.
 * The terminal certificate is sent encrypted with a key derived from the card's
 * ephemeral public key, and the card's response is parsed into the session crypto.
 */
class AkeWithPrivacyCertificateExchange extends AkeCommandBase<SessionCrypto> {
    private byte[] cardEphemeralPublicKey;

    /**
     * @param asymmetricAuthenticationKeyset The authentication key set
     * @param useDynamicKek Whether a dynamic KEK is used
     * @param cardEphemeral The card's ephemeral public key
     */
    AkeWithPrivacyCertificateExchange(AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset,
                                      boolean useDynamicKek,
                                      byte[] cardEphemeral) {
        // The base class receives the keyset before the null check below runs, so the check guards
        // only this class's own use of it.
        super(asymmetricAuthenticationKeyset, useDynamicKek);
        DataValidator.notNull(asymmetricAuthenticationKeyset, "akeGenesisKeyset");
        // The key must have at least nine bytes, because bytes 1 to 8 are copied as iEC later.
        DataValidator.notEmpty(cardEphemeral, "cardEphemeral");
        this.cardEphemeralPublicKey = cardEphemeral;
    }

    @Override
    public boolean supportsSecureMessaging() {
        // This runs during the key exchange, before any session keys exist, so there is nothing to
        // secure it with yet.
        return false;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        // Without privacy the certificate would go in clear; here it is wrapped in an encrypted
        // 0x80 object instead.
        ApduCommand akeCmd = SeosApduFactory.generalAuthenticateEcc(authenticationKeyset().keyReference());

        // Encoded terminal certificate
        byte[] encodedCertT = authenticationKeyset().terminalCertificate().encoded();

        // iT
        byte[] it = Arrays.copyOf(authenticationKeyset().terminalEphemeralKey().getX(), IDENTITY_LENGTH);

        // iEC
        byte[] iec = Arrays.copyOfRange(cardEphemeralPublicKey, 1, 1 + IDENTITY_LENGTH);

        // Derive the certificate encryption key
        SymmetricKey encryptionKey = authenticationKeyset().terminalEphemeralKey().getPrivateKey()
                .deriveKeys(cardEphemeralPublicKey,
                        new FluentOutputStream().write(ALGORITHM_CONSTANT).write(it).write(iec).toByteArray(),
                        K0_LABEL).get(K0_LABEL);

        // Encrypt certificate
        byte[] privIfd = encryptCertificate(encryptionKey, encodedCertT);

        // A 0x80 object wrapping the encrypted certificate, which is itself nested in the
        // authentication template below.
        FluentOutputStream certificate = new FluentOutputStream()
                .write(ENCRYPTED_CERT_TAG)
                .writeLength(privIfd.length)
                .write(privIfd);

        FluentOutputStream commandData = new FluentOutputStream()
                .write(AuthenticationTemplate.AUTHENTICATION_TEMPLATE_TAG.toBytes())
                .writeLength(certificate.size())
                .write(certificate.toByteArray());
        akeCmd.setData(commandData.toByteArray());

        return akeCmd;
    }

    @Override
    public SessionCrypto parseResponse(byte[] data) {
        AuthenticationTemplate stepTwoResponse = AuthenticationTemplate.parse(data);
        // The same card ephemeral key used for the encryption must be passed here so the response
        // parses against the same exchange.
        return parseResponseWithPrivacy(cardEphemeralPublicKey, stepTwoResponse).sessionCrypto();
    }
}
