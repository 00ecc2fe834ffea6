/*
 * Sends the card's response to the terminal with the terminal-mode GENERAL AUTHENTICATE ECC
 * command and builds session crypto from the keys the terminal returns. Unlike AkeCommandBase,
 * nothing is derived locally. The encryption and MAC keys, the optional KEK keys and the SSC are
 * read directly from tagged elements of the reply, and the keys are wrapped as AES-128.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.SeosException;

class AkeInTerminalModeSessionCrypto implements Command<SessionCrypto> {
    private final byte[] cardResponse;
    private final KeyNumber keyNumber;
    private final boolean global;

    AkeInTerminalModeSessionCrypto(byte[] cardResponse,
                                   KeyNumber keyNumber,
                                   boolean global) {
        this.cardResponse = cardResponse;
        this.keyNumber = keyNumber;
        this.global = global;
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public ApduCommand createCommand(SelectionResult previousResult) {
        ApduCommand apduCommand = SeosApduFactory.generalAuthenticateEccTerminalMode(keyNumber.keyReference(global));
        apduCommand.setData(cardResponse);
        return apduCommand;
    }

    @Override
    public SessionCrypto parseResponse(byte[] response) {
        AuthenticationTemplate authTemplate = AuthenticationTemplate.parse(response);
        // Only the session keys tag is checked up front; the ENC, MAC and SSC tags are read below
        // without their own presence checks.
        if (!authTemplate.containsTag(AuthenticationTemplate.SESSION_KEYS)) {
            throw new SeosException("Invalid response, expected session keys tag in the authentication template");
        }

        SymmetricKeyBc sEnc = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, authTemplate.getContent(AuthenticationTemplate.SESSION_ENC));
        SymmetricKeyBc sMac = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, authTemplate.getContent(AuthenticationTemplate.SESSION_MAC));

        // KEK keys are used only when both KEK tags are present. If just one appears, both are
        // dropped and the two-key result is built.
        boolean isKek = authTemplate.containsTag(AuthenticationTemplate.SESSION_KEK_ENC) && authTemplate.containsTag(AuthenticationTemplate.SESSION_KEK_MAC);
        SymmetricKeyBc sKekEnc = null;
        SymmetricKeyBc sKekMac = null;
        if (isKek) {
            sKekEnc = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, authTemplate.getContent(AuthenticationTemplate.SESSION_KEK_ENC));
            sKekMac = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, authTemplate.getContent(AuthenticationTemplate.SESSION_KEK_MAC));
        }

        // The SSC bytes are taken as sent by the terminal, not computed.
        byte[] ssc = authTemplate.getContent(AuthenticationTemplate.SESSION_SSC);

        SessionEstablishmentResult sessionEstablishmentResult = new SessionEstablishmentResult(EncryptionAlgorithm.AES_128,
                isKek ? new KeyDerivationResult(sEnc, sMac, sKekEnc, sKekMac) : new KeyDerivationResult(sEnc, sMac),
                ssc);

        // The establishment result is only an intermediate; callers receive its session crypto.
        return sessionEstablishmentResult.sessionCrypto();
    }
}
