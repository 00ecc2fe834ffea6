/*
 * Drives symmetric mutual authentication on one session through the base template. The single
 * chain step sends a GENERAL AUTHENTICATE to get a challenge. Its response is handed to the final
 * creator as rndIcc, which builds the mutual-authentication command that yields the SessionCrypto.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.SelectionCommands;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.CommandCreator;

import java.util.Collections;
import java.util.List;

class SymmetricAuthentication extends MutualAuthenticationTemplate
{
    /**
     * Declared as AuthenticationKeyset, but both creators cast it to
     * SymmetricAuthenticationKeyset. Any other implementation raises a ClassCastException inside
     * authenticate when a command is built, and the template's SeosException handler does not
     * catch it.
     */
    private final AuthenticationKeyset authenticationKeyset;
    private final SelectionResult selectionResult;
    /**
     * Only passed through to the mutual-authentication command builder.
     */
    private final boolean useTestVectors;

    SymmetricAuthentication(Session session,
                            SymmetricKeyPair kekKeyPair,
                            AuthenticationKeyset authenticationKeyset,
                            SelectionResult selectionResult,
                            boolean useTestVectors)
    {
        super(session, kekKeyPair);
        this.authenticationKeyset = authenticationKeyset;
        this.selectionResult = selectionResult;
        this.useTestVectors = useTestVectors;
    }

    List<CommandCreator<byte[], byte[]>> authenticationChain() {
        return Collections.singletonList(new CommandCreator<byte[], byte[]>() {
            @Override
            public Command<byte[]> create(byte[] input) {
                // The input is ignored because this is the first and only chain step, which the
                // template always calls with null.
                return SelectionCommands.generalAuthenticateGetChallenge((SymmetricAuthenticationKeyset) authenticationKeyset);
            }
        });
    }

    CommandCreator<SessionCrypto, byte[]> finalCreator() {
        return new CommandCreator<SessionCrypto, byte[]>() {
            @Override
            public Command<SessionCrypto> create(byte[] rndIcc) {
                return SelectionCommands.generalAuthenticateMutualAuthentication(
                        (SymmetricAuthenticationKeyset) authenticationKeyset,
                        rndIcc,
                        selectionResult,
                        useTestVectors);
            }
        };
    }
}
