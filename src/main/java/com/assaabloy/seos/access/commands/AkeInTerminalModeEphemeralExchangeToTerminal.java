/*
 * Sends the terminal an authentication template whose only element is the challenge tag followed
 * by one zero byte, using the terminal-mode GENERAL AUTHENTICATE ECC command. The key reference
 * comes from the key number and the global flag. The terminal's reply must carry the challenge tag
 * and is returned as raw bytes.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import org.bouncycastle.util.Arrays;

class AkeInTerminalModeEphemeralExchangeToTerminal implements Command<byte[]> {

    private static final byte[] CHALLENGE_TAG_CONTENT = new byte[]{0x00};
    /**
     * CALLENGE_TAG is the challenge tag's bytes directly followed by CHALLENGE_TAG_CONTENT, with
     * no separate length byte between them.
     */
    private static final byte[] CALLENGE_TAG = Arrays.concatenate(AuthenticationTemplate.CHALLENGE_TAG.toBytes(), CHALLENGE_TAG_CONTENT);

    private final KeyNumber keyNumber;
    private final boolean global;

    AkeInTerminalModeEphemeralExchangeToTerminal(KeyNumber keyNumber,
                                                 boolean global) {
        this.keyNumber = keyNumber;
        this.global = global;
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public ApduCommand createCommand(SelectionResult previousResult) {
        ApduCommand akeCmd = SeosApduFactory.generalAuthenticateEccTerminalMode(keyNumber.keyReference(global));

        FluentOutputStream data = new FluentOutputStream();
        data.write(AuthenticationTemplate.AUTHENTICATION_TEMPLATE_TAG.toBytes());
        // The template length covers exactly those bytes; with a one-byte tag it would be 2.
        data.writeLength(CALLENGE_TAG.length).write(CALLENGE_TAG);

        akeCmd.setData(data.toByteArray());
        return akeCmd;
    }

    @Override
    public byte[] parseResponse(byte[] response) {
        AuthenticationTemplate authTemplate = AuthenticationTemplate.parse(response);

        if (!authTemplate.containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
            throw new SeosException("Invalid response, expected challenge tag in the authentication template");
        }
        return response;
    }
}
