/*
 * Runs terminal-side asymmetric authenticated key exchange between a local session and a remote
 * card session, using the reverse terminal privacy commands and the two-session template. In step
 * 0, the local terminal ephemeral exchange request takes no input, and its response is forwarded
 * to the card's ephemeral exchange. In step 1, the card's reply feeds the terminal certificate
 * exchange request, and that response is forwarded to the card's certificate exchange. The card's
 * final reply feeds the terminal session crypto request. Terminal key number and global flag go on
 * the local commands, and the card's on the remote ones.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.TerminalAkeParameters;
import com.assaabloy.seos.access.commands.AuthenticatedKeyExchangeCommands;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.CommandCreator;

import java.util.Arrays;
import java.util.List;

class TerminalAsymmetricAuthentication extends MultipleSessionMutualAuthenticationTemplate {
    /**
     * Read only inside the create methods, because the superclass constructor calls the chain
     * methods before this field is assigned.
     */
    private final TerminalAkeParameters parameters;

    TerminalAsymmetricAuthentication(Session session,
                                     SymmetricKeyPair kekKeyPair,
                                     Session remoteSession,
                                     TerminalAkeParameters parameters)
    {
        super(session, kekKeyPair, remoteSession);
        this.parameters = parameters;
    }

    /**
     * Two creators, matching the two in authenticationChain as the superclass size check requires.
     */
    List<CommandCreator<byte[], byte[]>> remoteChain() {
        return Arrays.asList(
                new CommandCreator<byte[], byte[]>() {
                    @Override
                    public Command<byte[]> create(byte[] input) {
                        // The input is the response of the local terminal ephemeral exchange
                        // request.
                        return AuthenticatedKeyExchangeCommands.ReverseTerminalPrivacy
                                .cardEphemeralExchangeForward(
                                        input,
                                        parameters.getCardKeyNumber(),
                                        parameters.getCardGlobalKey());
                    }
                },
                new CommandCreator<byte[], byte[]>() {
                    @Override
                    public Command<byte[]> create(byte[] input) {
                        // The input is the response of the local terminal certificate exchange
                        // request.
                        return AuthenticatedKeyExchangeCommands.ReverseTerminalPrivacy
                                .cardCertificateExchangeForward(
                                        input,
                                        parameters.getCardKeyNumber(),
                                        parameters.getCardGlobalKey());
                    }
                });
    }

    List<CommandCreator<byte[], byte[]>> authenticationChain() {
        return Arrays.asList(
                new CommandCreator<byte[], byte[]>() {
                    @Override
                    public Command<byte[]> create(byte[] input) {
                        // The input is ignored; the template passes null to this first local
                        // command.
                        return AuthenticatedKeyExchangeCommands.ReverseTerminalPrivacy
                                .terminalEphemeralExchangeRequest(
                                        parameters.getTerminalKeyNumber(),
                                        parameters.getTerminalGlobalKey());
                    }
                },
                new CommandCreator<byte[], byte[]>() {
                    @Override
                    public Command<byte[]> create(byte[] input) {
                        // The input is the card's response to the forwarded ephemeral exchange.
                        return AuthenticatedKeyExchangeCommands.ReverseTerminalPrivacy
                                .terminalCertificateExchangeRequest(
                                        input,
                                        parameters.getTerminalKeyNumber(),
                                        parameters.getTerminalGlobalKey());
                    }
                });
    }

    CommandCreator<SessionCrypto, byte[]> finalCreator() {
        return new CommandCreator<SessionCrypto, byte[]>() {
            @Override
            public Command<SessionCrypto> create(byte[] input) {
                // The input is the card's response to the forwarded certificate exchange, which is
                // the last remote response of the loop.
                return AuthenticatedKeyExchangeCommands.ReverseTerminalPrivacy.terminalSessionCryptoRequest(
                        input,
                        parameters.getTerminalKeyNumber(),
                        parameters.getTerminalGlobalKey());
            }
        };
    }
}
