package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.SelectionCommands;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.domain.AlgorithmInfo;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosException;

/**
 * State handler for communicating with Seos card through {@link ApduConnection}.
 * 
 * <p> <b>Note: Only one open {@link Session} is supported per {@link ApduConnection}.</b>
 *
 */
public class SeosConnection {
    private final ApduConnection apduConnection;
    /**
     * The last session created here; it is replaced by each new session, even if the old one is
     * still open.
     */
    private Session currentSession;

    /**
     * @param apduConnection connection
     */
    public SeosConnection(ApduConnection apduConnection) {
        this.apduConnection = apduConnection;
    }

    /**
     * Reads the algorithm info of the current session, or of the card if no session exists.
     *
     * @return algorithm info
     * @throws SeosException if Seos cannot be selected or the algorithm info cannot be read
     */
    public AlgorithmInfo readAlgorithmInfo() {
        // Once a session exists, its cached selection is reused and the card is not contacted.
        if (currentSession != null) {
            return currentSession.selectionResult().algorithmInfo();
        }

        // Throwaway session without secure messaging; it is not stored in currentSession.
        SessionImpl session = new SessionImpl(apduConnection, false);

        if (apduConnection.requiresSelectAid()) {
            final CommandResult<?> selectAppletResult = session.execute(SelectionCommands.selectSeosByAID());
            if (selectAppletResult.status() != CommandResult.Status.SUCCESS) {
                throw new SeosException("Could not select Seos");
            }
        }

        // The GDF is selected with the genesis privacy keyset only to read the algorithm info.
        CommandResult<SelectionResult> selectionResult = session.execute(SelectionCommands.selectGdfWithPrivacy(new GenesisPrivacyKeyset()));

        if (selectionResult.status() != CommandResult.Status.SUCCESS || !selectionResult.hasResponseData()) {
            throw new SeosException("Failed to read Seos algorithm info");
        }

        return selectionResult.responseData().algorithmInfo();
    }

    /**
     * Resume a session by reusing previously established session keys.
     * 
     * @param selectionResult result for selection performed during original session establishment.
     * @param sessionEstablishmentResult result for establishing session in original session with
     *        the Seos card.
     * @param useSecureMessaging whether to use secure messaging for resumed session
     * @return session handler
     * @throws SessionException in case session cannot be resumed.
     * @throws IllegalStateException when {@link ApduConnection} has an ongoing session.
     */
    public Session resumeSession(SelectionResult selectionResult, SessionEstablishmentResult sessionEstablishmentResult, boolean useSecureMessaging)
            throws SessionException {
        // An open session blocks a new one, but a closed session may be replaced.
        if (currentSession != null && currentSession.isOpen()) {
            throw new IllegalStateException("There is already an open session on this ApduConnection");
        }

        SessionImpl session = new SessionImpl(apduConnection, useSecureMessaging);
        // AID selection must come before resuming, so the card is in the Seos applet.
        if (apduConnection.requiresSelectAid()) {
            verifyCommandResult(session.execute(SelectionCommands.selectSeosByAID()), "Could not select Seos");
        }

        session.resumeSession(selectionResult, sessionEstablishmentResult, useSecureMessaging);

        // Recorded only after a successful resume, so a failure keeps the previous session.
        currentSession = session;
        return session;
    }

    /**
     * Creates a new session for this {@link ApduConnection}.
     *
     * @param sessionParameters credentials
     * @return session handler
     * @throws SessionException if the session cannot be established.
     * @throws IllegalStateException if there is already an open session for this connection.
     */
    public Session establishSession(SessionParameters sessionParameters) throws SessionException {
        return establishSession(sessionParameters, null);
    }

    /**
     * Creates a new session for this {@link ApduConnection}.
     *
     * @param sessionParameters credentials
     * @return session handler
     * @throws SessionException if the session cannot be established.
     * @throws IllegalStateException if there is already an open session for this connection.
     */
    private Session establishSession(SessionParameters sessionParameters, TerminalAkeParameters terminalAkeParameters)
            throws SessionException {
        if (currentSession != null && currentSession.isOpen()) {
            throw new IllegalStateException("There is already an open session on this ApduConnection");
        }

        // An AKE terminal session always forces secure messaging, whatever the session parameters
        // say.
        SessionImpl session = new SessionImpl(apduConnection,
                sessionParameters.isRequireSecureMessaging() || terminalAkeParameters != null);
        if (apduConnection.requiresSelectAid()) {
            verifyCommandResult(session.execute(SelectionCommands.selectSeosByAID()), "Could not select Seos");
        }

        session.establishSession(sessionParameters, terminalAkeParameters);

        currentSession = session;
        return session;
    }

    /**
     * Card session parameters come from the terminal AKE parameters, which also drive the
     * establishment.
     */
    Session establishCardSession(TerminalAkeParameters terminalAkeParameters) throws SessionException {
        return establishSession(terminalAkeParameters.getCardSessionParameters(), terminalAkeParameters);
    }

    private void verifyCommandResult(CommandResult<?> commandResult, String message) throws SessionException {
        if (commandResult.status() != CommandResult.Status.SUCCESS) {
            // Selection failures are always reported in the SELECT_SEOS phase.
            throw new SessionException(SessionException.Phase.SELECT_SEOS, message);
        }
    }
}
