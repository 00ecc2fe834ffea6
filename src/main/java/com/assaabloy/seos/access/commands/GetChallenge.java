/*
 * Requests a challenge from a card for symmetric authentication. createCommand sends a
 * get-challenge APDU that carries the keyset's key reference and an authentication template built
 * from the challenge tag. parseResponse parses the card's reply as an authentication template and
 * returns the content under the challenge tag. The command runs without secure messaging.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.util.SeosException;

/**
 * Request a challenge from a card that supports Symmetric Authentication
 */
class GetChallenge implements Command<byte[]> {

    private final SymmetricAuthenticationKeyset symmetricAuthenticationKeyset;


    /**
     * See {@link GetChallenge}
     * @param symmetricAuthenticationKeyset Keyset support Symmetric Authentication
     */
    GetChallenge(SymmetricAuthenticationKeyset symmetricAuthenticationKeyset) {
        this.symmetricAuthenticationKeyset = symmetricAuthenticationKeyset;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        AuthenticationTemplate data = new AuthenticationTemplate(AuthenticationTemplate.CHALLENGE_TAG);
        return SeosApduFactory.getChallengeCommand(symmetricAuthenticationKeyset.keyReference(), data.toByteArray());
    }

    @Override
    public byte[] parseResponse(byte[] data) {
        AuthenticationTemplate authenticationTemplate = AuthenticationTemplate.parse(data);
        // A reply with no challenge tag is rejected with a SeosException, so a normal return
        // always comes from a present challenge tag.
        if(!authenticationTemplate.containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
            throw new SeosException("Invalid response, expected challenge tag in the authentication template");
        }
        return authenticationTemplate.getContent(AuthenticationTemplate.CHALLENGE_TAG);
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }


    @Override
    public String toString() {
        // Only the keyset's key reference, in hex, goes into the text; no other keyset contents
        // are printed.
        return "Get Challenge {" +
                "symmetricAuthenticationKeyset=" + HexUtils.toHex(symmetricAuthenticationKeyset.keyReference()) +
                '}';
    }
}
