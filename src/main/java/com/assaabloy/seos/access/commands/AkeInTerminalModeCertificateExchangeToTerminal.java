/*
 * Sends the card's ephemeral response unchanged to the terminal with the terminal-mode GENERAL
 * AUTHENTICATE ECC command. It is addressed by the terminal key reference built from the key
 * number and the global flag. The terminal's reply must hold an encrypted certificate element, and
 * it is then returned untouched as raw bytes rather than decoded.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.util.SeosException;

class AkeInTerminalModeCertificateExchangeToTerminal implements Command<byte[]> {

    private final byte[] ephemeralResponseFromCard;
    private final KeyNumber keyNumber;
    private final boolean isTerminalGlobalKey;

    AkeInTerminalModeCertificateExchangeToTerminal(byte[] ephemeralResponseFromCard,
                                                   KeyNumber terminalKeyNumber,
                                                   boolean isTerminalGlobalKey) {
        this.ephemeralResponseFromCard = ephemeralResponseFromCard;
        this.keyNumber = terminalKeyNumber;
        this.isTerminalGlobalKey = isTerminalGlobalKey;
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public ApduCommand createCommand(SelectionResult previousResult) {
        // Differs from the card-directed commands by using the terminal-mode APDU factory method.
        ApduCommand akeCmd = SeosApduFactory.generalAuthenticateEccTerminalMode(keyNumber.keyReference(isTerminalGlobalKey));
        akeCmd.setData(ephemeralResponseFromCard);
        return akeCmd;
    }

    @Override
    public byte[] parseResponse(byte[] response) {
        AuthenticationTemplate authTemplate = AuthenticationTemplate.parse(response);

        // The template is parsed only to check for the tag; nothing from it is kept.
        if (!authTemplate.containsTag(AuthenticationTemplate.ENCRYPTED_CERTIFICATE)) {
            throw new SeosException("Invalid response, expected encrypted certificate tag in the authentication template");
        }
        return response;
    }
}
