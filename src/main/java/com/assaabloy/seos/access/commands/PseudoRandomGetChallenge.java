/*
 * Handles a get-challenge reply when the card random is derived from a counter. Before the
 * parent's parsing runs, it extracts the challenge content from the authentication template and
 * checks it against the value expected for the authentication keys and counter.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.crypto.AuthenticationUtil;

/**
 * Pseudo-random version of {@link GetChallenge}
 */
class PseudoRandomGetChallenge extends GetChallenge {
    private final short               counter;
    private final SymmetricKeyPair authenticationCrypto;

    PseudoRandomGetChallenge(
            SymmetricAuthenticationKeyset symmetricAuthenticationKeyset,
            short counter,
            SelectionResult selectionResult) {
        super(symmetricAuthenticationKeyset);
        this.counter = counter;
        // The authentication keys depend on the selection, so the same selectionResult as the
        // card's current selection must be passed.
        this.authenticationCrypto = symmetricAuthenticationKeyset.authenticationKeys(selectionResult);
    }

    @Override
    public byte[] parseResponse(byte[] data) {
        byte[] content = AuthenticationTemplate.parse(data).getContent(
                AuthenticationTemplate.CHALLENGE_TAG);
        // The challenge content is checked against the expected R.ICC derived from
        // authenticationCrypto and counter; the label names the value in any failure message.
        AuthenticationUtil.verifyRandomIcc(authenticationCrypto, content, counter, "R.ICC");
        return super.parseResponse(data);
    }
}
