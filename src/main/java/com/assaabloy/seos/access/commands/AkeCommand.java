/*
 * Runs the AKE exchange without privacy. createCommand sends the terminal certificate and the
 * terminal ephemeral public key inside one authentication template. parseResponse hands the card's
 * reply to the shared derivation in AkeCommandBase and returns only the resulting session crypto.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * Implements Authentication and Key Exchange, including session key derivation.
 */
class AkeCommand extends AkeCommandBase<SessionCrypto> {

    AkeCommand(AsymmetricAuthenticationKeyset akeGenesisKeyset, boolean useDynamicKek) {
        super(akeGenesisKeyset, useDynamicKek);
    }

    @Override
    public ApduCommand createCommand(SelectionResult previousResult) {
        ApduCommand cmd = SeosApduFactory.akeCommand(authenticationKeyset().keyReference());

        byte[] encodedCertT = authenticationKeyset().terminalCertificate().encoded();
        FluentOutputStream encodedCertBuilder = new FluentOutputStream();
        // The certificate is wrapped as its own tag-length-value element, so the template length
        // below can be computed from the finished byte counts.
        encodedCertBuilder.write(CERTIFICATE_TAG).writeLength(encodedCertT.length).write(encodedCertT);

        FluentOutputStream epkT = ephemeralPublicKey();

        FluentOutputStream data = new FluentOutputStream();
        data.write(AuthenticationTemplate.AUTHENTICATION_TEMPLATE_TAG.toBytes());
        // The template length is the sum of both complete elements, including their own tags and
        // length fields.
        data.writeLength(encodedCertBuilder.size() + epkT.size()).write(encodedCertBuilder.toByteArray()).write(epkT.toByteArray());

        cmd.setData(data.toByteArray());
        return cmd;
    }

    @Override
    public SessionCrypto parseResponse(byte[] responseData) {
        AuthenticationTemplate response = AuthenticationTemplate.parse(responseData);
        // The card ephemeral key is read from the challenge tag of this same response, so no value
        // from an earlier step is needed.
        return parseResponseNoPrivacy(response).sessionCrypto();
    }
}
