/*
 * Runs mutual authentication across two sessions, where the local and remote command chains
 * advance in lockstep. Each local command's response is passed to the remote command at the same
 * index, and that remote response feeds the next local command. After the loop, the last remote
 * response goes to the final creator, whose command on the local session yields the SessionCrypto;
 * the static KEK pair is attached before it is returned. Subclasses supply authenticationChain,
 * remoteChain and finalCreator, and both chains must be the same size. Any SeosException is
 * rethrown as an authentication-phase SessionException.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.util.CommandCreator;
import com.assaabloy.seos.access.util.SeosException;

import java.util.List;

/**
 * Base class used for multi {@link Session} authentication and session setup.
 * Works much like {@code MutualAuthenticationTemplate}.
 * Each command sent to the local {@link Session} is followed by a command sent to the
 * remote {@link Session}, whose response feeds the next local command.
 */
abstract class MultipleSessionMutualAuthenticationTemplate extends MutualAuthenticationTemplate
{
    /**
     * Kept here because the base class's session field is private; it holds the same instance that
     * is passed to super.
     */
    private final Session localSession;
    private final SymmetricKeyPair kekKeyPair;
    private final Session remoteSession;

    /**
     * Constructor, parameters are same as in MutualAuthenticationTemplate with
     * extra remoteSession parameter that represents a remote session. 
     * 
     * @param session local {@code Session} 
     * @param kekKeyPair used keys
     * @param remoteSession remote {@code Session} 
     */
    MultipleSessionMutualAuthenticationTemplate(Session session, SymmetricKeyPair kekKeyPair,
                                                Session remoteSession)
    {
        super(session, kekKeyPair);
        this.localSession = session;
        this.kekKeyPair = kekKeyPair;
        this.remoteSession = remoteSession;
        // The subclass chain methods run here, before the subclass constructor assigns its own
        // fields, so building the lists must not depend on those fields; creators may read them
        // later, inside create.
        DataValidator.ofEqualSize(authenticationChain(), remoteChain(), "local commands",
                                  "remote commands");
    }

    @Override
    public SessionCrypto authenticate() throws SessionException
    {
        // The chain methods are called anew for each authentication, so the size check is repeated
        // before the loop uses them.
        DataValidator.ofEqualSize(authenticationChain(), remoteChain(), "local commands",
                                  "remote commands");
        
        try {
            final List<CommandCreator<byte[], byte[]>> localCommands = authenticationChain();
            final List<CommandCreator<byte[], byte[]>> remoteCommands = remoteChain();
            final CommandCreator<SessionCrypto, byte[]> sessionCryptoCommandCreator
                    = finalCreator();

            CommandResult<byte[]> localExecution;
            CommandResult<byte[]> remoteExecution;

            // The first local command receives null. With two steps the trace is:
            // local[0].create(null) gives L0, remote[0].create(L0) gives R0, local[1].create(R0)
            // gives L1, remote[1].create(L1) gives R1, and finalCreator.create(R1).
            byte[] remoteResponse = null;

            // A null command from a creator is not skipped here; it is handed straight to execute.
            for (int i = 0; i < localCommands.size(); ++i) {
                localExecution = localSession.execute(localCommands.get(i).create(remoteResponse));
                // The index i in the message counts from zero, so the first step reports APDU #0.
                verify(localExecution, SessionException.Phase.AUTHENTICATION,
                        "Local authentication failed at APDU #" + i);

                remoteExecution = remoteSession
                        .execute(remoteCommands.get(i).create(localExecution.responseData()));
                verify(remoteExecution, SessionException.Phase.AUTHENTICATION,
                        "Remote authentication failed at APDU #" + i);

                remoteResponse = remoteExecution.responseData();
            }

            // If both chains are empty, the loop never runs and the final creator receives null.
            final Command<SessionCrypto> finalCommand = sessionCryptoCommandCreator.create(remoteResponse);
            final CommandResult<SessionCrypto> finalResult = localSession.execute(finalCommand);
            verify(finalResult, SessionException.Phase.AUTHENTICATION,
                String.format("%s failed", finalCommand.getClass().getSimpleName()));

            final SessionCrypto sessionCrypto = finalResult.responseData();
            // The session crypto gets the static KEK keys given at construction, just as in the
            // single-session template.
            sessionCrypto.staticKekKeys(kekKeyPair);
            return sessionCrypto;
        } catch (SeosException e) {
            throw new SessionException(SessionException.Phase.AUTHENTICATION, "Failed to authenticate", e);
        }
    }

    /**
     * Must return as many creators as authenticationChain; element i receives the response data of
     * local command i.
     */
    abstract List<CommandCreator<byte[], byte[]>> remoteChain();
}
