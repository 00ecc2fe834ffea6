package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.CommandCreator;
import com.assaabloy.seos.access.util.SeosException;

import java.util.List;

/**
 * Base class used during mutual authentication, key derivation and session setup.
 */
public abstract class MutualAuthenticationTemplate
{
    private final Session session;
    private final SymmetricKeyPair kekKeyPair;

    /**
     * Default constructor.
     *
     * @param session the session the authentication commands are executed on
     * @param kekKeyPair the set of static KEK keys to be used for privacy
     */
    MutualAuthenticationTemplate(Session session, SymmetricKeyPair kekKeyPair)
    {
        this.session = session;
        this.kekKeyPair = kekKeyPair;
    }

    /**
     * Performs the mutual authentication, key derivation and session setup.
     *
     * @return newly established secure messaging session
     */
    public SessionCrypto authenticate() throws SessionException
    {
        try {
            final List<CommandCreator<byte[], byte[]>> commandCreators = authenticationChain();
            final CommandCreator<SessionCrypto, byte[]> sessionCryptoCommandCreator = finalCreator();

            CommandResult<byte[]> commandResult;
            byte[] responseData = null;

            // Each creator receives the response data of the last command that ran. The first
            // creator receives null.
            for (CommandCreator creator : commandCreators) {
                Command<byte[]> command = creator.create(responseData);
                // A creator may return null to skip its step. In that case responseData carries
                // over unchanged to the next creator.
                if (command != null) {
                    commandResult = session.execute(command);
                    // The first failing status stops the chain, and the error message names the
                    // command class.
                    verify(commandResult, SessionException.Phase.AUTHENTICATION,
                        String.format("%s failed", command.getClass().getSimpleName()));

                    responseData = commandResult.responseData();
                }
            }

            // The final creator receives the last response, or null if every step was skipped or
            // the chain is empty.
            final Command<SessionCrypto> command = sessionCryptoCommandCreator.create(responseData);
            final CommandResult<SessionCrypto> authenticateCryptoCommandResult = session.execute(command);
            verify(authenticateCryptoCommandResult, SessionException.Phase.AUTHENTICATION,
                    String.format("%s failed", command.getClass().getSimpleName()));

            final SessionCrypto sessionCrypto = authenticateCryptoCommandResult.responseData();
            // The static KEK keys are applied only after the final command reports SUCCESS.
            sessionCrypto.staticKekKeys(kekKeyPair);

            return sessionCrypto;
        } catch (SeosException se) {
            // Checked SeosExceptions from creators or execution are wrapped into a
            // SessionException in the AUTHENTICATION phase. A SessionException thrown by verify
            // passes through unwrapped.
            throw new SessionException(SessionException.Phase.AUTHENTICATION, "Failed to authenticate", se);
        }
    }

    abstract List<CommandCreator<byte[], byte[]>> authenticationChain();

    abstract CommandCreator<SessionCrypto, byte[]> finalCreator();

    /**
     * Verify the command result status and throw a SessionException if unsuccessful.
     *
     * @param commandResult Command result
     * @param phase Phase when this command is performed
     * @param errorMessage Message to be displayed if unsuccessful
     * @throws SessionException if {@link CommandResult} indicated an error-status
     */
    static void verify(CommandResult commandResult,
                       SessionException.Phase phase,
                       String errorMessage) throws SessionException
    {
        // Any status other than SUCCESS counts as failure, and the result's data is not inspected.
        if (commandResult.status() != CommandResult.Status.SUCCESS) {
            throw new SessionException(phase, errorMessage);
        }
    }
}
