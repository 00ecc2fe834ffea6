/*
 * Forwards a terminal-produced byte array unchanged to the card as the data of a GENERAL
 * AUTHENTICATE ECC command. The card key reference comes from cardKeyNumber and the global flag.
 * The card's reply is accepted only if its authentication template carries an encrypted
 * certificate, and it is returned whole as raw bytes for use by the caller.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.util.SeosException;

class AkeInTerminalModeCertificateExchangeToCard implements Command<byte[]> {
    private final byte[] terminalEncryptedCertificateResponse;
    private final KeyNumber cardKeyNumber;
    private final boolean isCardGlobalKey;

    AkeInTerminalModeCertificateExchangeToCard(byte[] terminalEncryptedCertificateResponse,
                                               KeyNumber cardKeyNumber,
                                               boolean isCardGlobalKey) {
        this.terminalEncryptedCertificateResponse = terminalEncryptedCertificateResponse;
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
        akeCmd.setData(terminalEncryptedCertificateResponse);
        return akeCmd;
    }

    @Override
    public byte[] parseResponse(byte[] response) {
        AuthenticationTemplate authTemplate = AuthenticationTemplate.parse(response);

        // A reply without the encrypted certificate element fails here with SeosException; the
        // template is parsed only for this check, and nothing from it is kept.
        if (!authTemplate.containsTag(AuthenticationTemplate.ENCRYPTED_CERTIFICATE)) {
            throw new SeosException("Invalid response, expected encrypted certificate tag in the authentication template");
        }
        return response;
    }
}
