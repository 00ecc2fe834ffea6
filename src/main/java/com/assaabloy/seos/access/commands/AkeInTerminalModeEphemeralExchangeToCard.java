/*
 * Passes the terminal's ephemeral exchange response unchanged to the card in a GENERAL
 * AUTHENTICATE ECC command, for the card key reference given by the key number and the global
 * flag. The card's reply must contain the challenge tag and is returned as the raw response bytes.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.util.SeosException;

class AkeInTerminalModeEphemeralExchangeToCard implements Command<byte[]> {
    private final byte[] ephemeralExchangeTerminalResponse;
    private final KeyNumber cardKeyNumber;
    private final boolean isCardGlobalKey;

    AkeInTerminalModeEphemeralExchangeToCard(byte[] ephemeralExchangeTerminalResponse,
                                             KeyNumber cardKeyNumber,
                                             boolean isCardGlobalKey) {
        this.ephemeralExchangeTerminalResponse = ephemeralExchangeTerminalResponse;
        this.cardKeyNumber = cardKeyNumber;
        this.isCardGlobalKey = isCardGlobalKey;
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public ApduCommand createCommand(SelectionResult previousResult) {
        ApduCommand akeCmd = SeosApduFactory.generalAuthenticateEcc(cardKeyNumber.keyReference(isCardGlobalKey));
        akeCmd.setData(ephemeralExchangeTerminalResponse);
        return akeCmd;
    }

    /**
     * Only the presence of the challenge tag is checked; its content, such as the length or form
     * of the key inside it, is not validated here.
     */
    @Override
    public byte[] parseResponse(byte[] response) {
        AuthenticationTemplate authTemplate = AuthenticationTemplate.parse(response);
        if (!authTemplate.containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
            throw new SeosException("Invalid response, expected challenge tag in the authentication template");
        }
        return response;
    }
}
