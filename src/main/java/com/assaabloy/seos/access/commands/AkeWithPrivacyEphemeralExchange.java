package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

/**
 * This is a terminal ephemeral public key exchange command (AKE with terminal privacy).
 * This command sends the ephemeral public key of the terminal and returns the card ephemeral public key.
 */
class AkeWithPrivacyEphemeralExchange extends AkeCommandBase<byte[]> {
    /**
     * Creates the command
     * @param asymmetricAuthenticationKeyset The authentication key set
     * @param useDynamicKek Whether a dynamic KEK is used
     */
    AkeWithPrivacyEphemeralExchange(AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset, boolean useDynamicKek) {
        super(asymmetricAuthenticationKeyset, useDynamicKek);
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand akeCmd = SeosApduFactory.generalAuthenticateEcc(authenticationKeyset().keyReference());

        // The terminal's ephemeral public key, wrapped in the authentication template so the card
        // can return its own key.
        FluentOutputStream publicKey = ephemeralPublicKey();
        FluentOutputStream dynamicAuthenticationTemplate =
                new FluentOutputStream().write(AuthenticationTemplate.AUTHENTICATION_TEMPLATE_TAG.toBytes())
                        .writeLength(publicKey.size()).write(publicKey.toByteArray());
        akeCmd.setData(dynamicAuthenticationTemplate.toByteArray());

        return akeCmd;
    }

    @Override
    public byte[] parseResponse(byte[] data) {
        AuthenticationTemplate authenticationTemplate = AuthenticationTemplate.parse(data);

        // The card's ephemeral key comes back under the challenge tag. If the tag is missing, the
        // next step could not derive the certificate key.
        if (!authenticationTemplate.containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
            throw new SeosException("Invalid response, expected challenge tag in the authentication template");
        }

        // The returned bytes are meant for the cardEphemeral parameter of certificateExchange.
        return authenticationTemplate.getContent(AuthenticationTemplate.CHALLENGE_TAG);
    }
}
