/*
 * Runs one session with a card application over an ApduConnection: establishSession first selects
 * a file (ADF, extended ADF, GDF, or the EMPTY two-step GDF selection) and then runs mutual
 * authentication, whose SessionCrypto protects later traffic. execute turns each Command into
 * APDUs through a fresh SingleCommandResponseParser, sends them with GET RESPONSE continuation,
 * and feeds the replies back to that parser for reassembly and decryption. The selection result,
 * the SessionCrypto, the global-key flag and the last selection type are shared state that
 * reSelect, resumeSession and the package setters rewrite.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.MutualAuthenticationFactory;
import com.assaabloy.seos.access.auth.MutualAuthenticationTemplate;
import com.assaabloy.seos.access.commands.AkeInTerminalModeCommand;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.commands.ResetFilesystemCommand;
import com.assaabloy.seos.access.commands.SelectionCommands;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.CryptoFactory;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Session unit is responsible for SEOS file system interaction. It selects the application, authenticates,
 * and sends commands over the APDU connection, applying secure messaging where required.
 */
class SessionImpl implements Session {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionImpl.class);

    private final ApduConnection connection;
    /**
     * Not final because resumeSession may replace it and reSelect may switch it off, but reSelect
     * can never switch it back on.
     */
    private boolean requireSecureMessaging;
    /**
     * Starts true and only ever goes false, through close or after a ResetFilesystemCommand; from
     * then on execute and reSelect throw IllegalStateException.
     */
    private boolean isOpen = true;

    // session state
    private SessionCrypto sessionCrypto;
    /**
     * Null until a selection finishes or a session is resumed; it is handed to the parser when
     * chaining commands and to the authentication template.
     */
    private SelectionResult selectionResult;
    /**
     * True when the last authentication used a global key reference; such authentication survives
     * a later re-selection.
     */
    private boolean globalAuthentication;
    /**
     * Type of the last successful selection; it is null before the first one, and null does not
     * count as GDF when stale state is dropped.
     */
    private Select.Type selectionType;

    SessionImpl(ApduConnection connection, boolean requireSecureMessaging) {
        if (connection == null) {
            throw new IllegalArgumentException("ApduConnection must be specified");
        }

        this.requireSecureMessaging = requireSecureMessaging;
        this.connection = connection;
    }

    /**
     * Order matters: authentication needs the selection result that select stores, and select
     * first discards any stale non-global crypto.
     */
    synchronized void establishSession(SessionParameters sessionParameters,
                                       TerminalAkeParameters terminalAkeParameters) throws SessionException {
        select(sessionParameters);
        authenticate(sessionParameters, terminalAkeParameters);
    }

    /**
     * Terminal AKE parameters win over a keyset when deciding the global-key flag; with neither,
     * the flag keeps its previous value. When no template can be built, sessionCrypto is left as
     * it is, so the session continues without new keys.
     */
    private void authenticate(SessionParameters sessionParameters,
                              TerminalAkeParameters terminalAkeParameters) throws SessionException {
        if (terminalAkeParameters != null) {
            this.globalAuthentication = terminalAkeParameters.getCardGlobalKey();
        } else if (sessionParameters.getAuthenticationKeyset() != null) {
            this.globalAuthentication = sessionParameters.getAuthenticationKeyset().isGlobalKeyReference();
        }

        final MutualAuthenticationTemplate authenticationTemplate =
                createAuthenticationTemplate(sessionParameters, terminalAkeParameters, this, selectionResult);
        if (authenticationTemplate != null) {
            sessionCrypto = authenticationTemplate.authenticate();
        }
    }

    /**
     * Restores a session from an earlier selection and key establishment without sending any APDU;
     * selectionType and globalAuthentication are not touched.
     */
    synchronized void resumeSession(SelectionResult selectionResult, SessionEstablishmentResult establishmentResult,
                                    boolean requireSecureMessaging) {
        this.selectionResult = selectionResult;
        this.sessionCrypto = CryptoFactory.sessionCrypto(establishmentResult);
        this.requireSecureMessaging = requireSecureMessaging;
    }

    /**
     * The lock on this instance is reentrant, so select can call execute while establishSession or
     * reSelect already holds it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> CommandResult<T> execute(Command<T> command) {
        if (!isOpen) {
            throw new IllegalStateException("Session is closed");
        }

        try {
            // Terminal-mode AKE sends no APDU of its own here; it opens a card session instead.
            if (command instanceof AkeInTerminalModeCommand) {
                return doTerminalAuthentication(command);
            }

            // KEK protection is applied only once a SessionCrypto exists; before authentication
            // such commands skip this step.
            if (command instanceof KekProtected && sessionCrypto != null) {
                sessionCrypto.protectWithKek((KekProtected) command);
            }

            // A new parser per call keeps chaining state separate between commands, and it must
            // see the same crypto and secure-messaging flag that encode the APDUs.
            SingleCommandResponseParser<T> commandContext = new SingleCommandResponseParser<>(sessionCrypto, requireSecureMessaging);
            List<ApduCommand> commands = commandContext.chainAndSecureCommand(command, selectionResult);
            List<ApduResult> result = sendCommands(commands);

            // The session is marked closed once the reset has been sent, but the replies are still
            // parsed and returned.
            if (command instanceof ResetFilesystemCommand) {
                close();
            }

            return processResponses(commandContext, command, result);
        } catch (IOException e) {
            throw new SeosException(e);
        }
    }

    /**
     * Registers this session as the terminal side, then lets the card connection authenticate
     * through it. The new card Session becomes the response data with status NO_ERROR, so the
     * caller must expect a Session as T.
     */
    private <T> CommandResult<T> doTerminalAuthentication(Command<T> command) {
        TerminalAkeParameters terminalAkeParameters = ((AkeInTerminalModeCommand) command).getParameters();
        SeosConnection cardSeosConnection = terminalAkeParameters.getCardSeosConnection();
        try {
            terminalAkeParameters.setTerminalSession(this);
            Session session = cardSeosConnection.establishCardSession(terminalAkeParameters);
            @SuppressWarnings("unchecked")
            T result = (T) session;
            return new CommandResult<>(StatusWord.NO_ERROR, result);
        } catch (SessionException e) {
            throw new SeosException("Failed to perform terminal connection", e);
        }
    }

    /**
     * Repeats selection and keyset-based authentication; terminal AKE is not redone. Secure
     * messaging stays required only if it was required before and the new parameters do not
     * disable it, e.g. true with disabled set gives false.
     */
    @Override
    public synchronized void reSelect(SessionParameters sessionParameters) throws SessionException {
        if (!isOpen) {
            throw new IllegalStateException("Session is closed");
        }

        select(sessionParameters);
        authenticate(sessionParameters, null);
        this.requireSecureMessaging = requireSecureMessaging && !sessionParameters.isSecureMessagingDisabled();
    }

    @Override
    public synchronized SelectionResult selectionResult() {
        return selectionResult;
    }

    @Override
    public void close() {
        this.isOpen = false;
    }

    @Override
    public boolean isOpen() {
        return this.isOpen;
    }

    /**
     * Sends the chained APDUs in order and collects every reply, including GET RESPONSE replies
     * built from each more-data status. Example: two chained APDUs where the first answers
     * more-data and then success yield three results. An error status stops sending, so later
     * chained APDUs never reach the card.
     */
    private List<ApduResult> sendCommands(List<ApduCommand> commands) throws IOException {
        List<ApduResult> result = new ArrayList<>();

        for (ApduCommand command : commands) {
            ApduResult response = sendAndLog(command);
            result.add(response);

            // keep requesting data until done
            while (response.isMoreDataStatus()) {
                response = sendAndLog(SeosApduFactory.getResponseCommand(response.status()));
                result.add(response);
            }

            // abort processing on error
            if (response.isErrorStatus()) {
                break;
            }
        }

        return result;
    }

    /**
     * Each reply goes to the parser, whose partial or full state must match what is left: a
     * partial result on the last reply, or a full result with replies still queued, throws
     * SeosException. With no replies at all the status is UNKNOWN.
     */
    private <T> CommandResult<T> processResponses(SingleCommandResponseParser<T> context, Command<T> command, List<ApduResult> result) {
        Iterator<ApduResult> responses = result.iterator();

        PartialCommandResult<T> partialResult = null;
        while (responses.hasNext()) {
            final ApduResult current = responses.next();

            partialResult = context.appendAndDecryptResponse(command, current);
            if (partialResult.isPartial() && !responses.hasNext()) {
                throw new SeosException("Command expected more APDU responses, but none were available");
            }

            if (!partialResult.isPartial() && responses.hasNext()) {
                throw new SeosException("Command does not expect more APDU responses, but there are more responses available");
            }
        }

        return partialResult != null ? partialResult.result() : new CommandResult<>(StatusWord.UNKNOWN);
    }

    /**
     * A null reply becomes a SeosException, so callers always get a non-null ApduResult.
     */
    private ApduResult sendAndLog(ApduCommand apdu) throws IOException {
        long start = System.currentTimeMillis();
        final ApduResult result = connection.send(apdu);
        long durationMs = System.currentTimeMillis() - start;

        if (result == null) {
            throw new SeosException("ApduConnection returned null while sending command" + apdu.toHexString());
        }

        return result;
    }

    /**
     * Clears stale authentication, runs the select command for the requested type through execute,
     * and stores the result and type only after every step succeeded.
     */
    private void select(SessionParameters sessionParameters) throws SessionException {
        try {
            resetPreviousAuthenticationState();

            final SelectionResult selectionResult;
            switch (sessionParameters.getSelect().type()) {
                case ADF: {
                    CommandResult<SelectionResult> selectCommandResult = execute(
                            SelectionCommands.selectAdfWithPrivacy(sessionParameters.getPrivacyKeyset(),
                                    sessionParameters.getSelect().adfOid(),
                                    sessionParameters.getSelect().additionalAdfOids()));
                    verifyCommandResult(selectCommandResult, SessionException.Phase.SELECT_DF, "Failed to select ADF");
                    selectionResult = selectCommandResult.responseData();
                    break;
                }
                case EXTENDED_ADF: {
                    CommandResult<SelectionResult> selectCommandResult = execute(
                            SelectionCommands.extendedSelectAdfWithPrivacy(sessionParameters.getPrivacyKeyset(),
                                    sessionParameters.getSelect().adfOid(),
                                    sessionParameters.getSelect().additionalAdfOids()));
                    verifyCommandResult(selectCommandResult, SessionException.Phase.SELECT_DF, "Failed to select ADF");
                    selectionResult = selectCommandResult.responseData();
                    break;
                }
                case GDF: {
                    CommandResult<SelectionResult> selectCommandResult = execute(
                            SelectionCommands.selectGdfWithPrivacy(sessionParameters.getPrivacyKeyset()));
                    verifyCommandResult(selectCommandResult, SessionException.Phase.SELECT_DF, "Failed to select GDF");
                    selectionResult = selectCommandResult.responseData();
                    break;
                }
                case EMPTY: {
                    // select GDF with privacy first, then select GDF again without privacy
                    CommandResult<SelectionResult> selectGdfCmdResult = execute(SelectionCommands.selectGdfWithPrivacy(sessionParameters.getPrivacyKeyset()));
                    verifyCommandResult(selectGdfCmdResult, SessionException.Phase.SELECT_DF, "Failed to select GDF");

                    // The stored selection result comes from the privacy select; the following
                    // plain GDF select is only checked for success.
                    selectionResult = selectGdfCmdResult.responseData();

                    verifyCommandResult(execute(SelectionCommands.selectGdf()), SessionException.Phase.SELECT_DF, "Failed to select GDF");
                    break;
                }
                default: {
                    throw new IllegalStateException("Unknown selection type");
                }
            }

            sessionParameters.getSelect().type();
            this.selectionResult = selectionResult;
            this.selectionType = sessionParameters.getSelect().type();

        } catch (SeosException e) {
            throw new SessionException(SessionException.Phase.SELECT_DF,
                    "Failed to select " + sessionParameters.getSelect().type(), e);
        }
    }

    /**
     * Example: after an ADF selection with a local key, re-selecting drops sessionCrypto, so
     * commands go out without the old keys until authentication runs again; after global-key
     * authentication, or when the last selection was GDF, the crypto is kept.
     */
    private void resetPreviousAuthenticationState() {

        // drop non-global authentication state unless the previous selection was GDF
        if (sessionCrypto != null && !globalAuthentication &&
                selectionType != Select.Type.GDF) {
            this.sessionCrypto = null;
            this.globalAuthentication = false;
        }
    }

    /**
     * Any status other than SUCCESS becomes a SessionException tagged with the given phase.
     */
    private void verifyCommandResult(CommandResult commandResult, SessionException.Phase phase, String errorMessage) throws SessionException {
        if (commandResult.status() != CommandResult.Status.SUCCESS) {
            throw new SessionException(phase, errorMessage);
        }
    }

    /**
     * Returns null when there are neither terminal AKE parameters nor a keyset, so no
     * authentication takes place. In the keyset case the first argument is true when the keyset is
     * not an AsymmetricAuthenticationKeyset.
     */
    private static MutualAuthenticationTemplate createAuthenticationTemplate(SessionParameters sessionParameters,
                                                                             TerminalAkeParameters terminalAkeParameters,
                                                                             Session session, SelectionResult selectionResult) {
        MutualAuthenticationTemplate authenticationTemplate = null;

        if (terminalAkeParameters != null) {
            authenticationTemplate =
                    MutualAuthenticationFactory.createTerminalAuthentication(terminalAkeParameters.getTerminalSession(),
                            sessionParameters.getKekKeyPair(), session, terminalAkeParameters);
        } else if (sessionParameters.getAuthenticationKeyset() != null) {
            authenticationTemplate =
                    MutualAuthenticationFactory.createTemplate(sessionParameters.isUseAkeAuthentication() == false,
                            session, sessionParameters.getKekKeyPair(), sessionParameters.getAuthenticationKeyset(),
                            selectionResult, sessionParameters.isUseTestVectors(),
                            sessionParameters.isTerminalPrivacyDisabled(),
                            sessionParameters.isUseDynamicKek());
        }
        return authenticationTemplate;
    }

    synchronized void setSessionCrypto(SessionCrypto sessionCrypto) {
        this.sessionCrypto = sessionCrypto;
    }

    synchronized void setSelectionResult(SelectionResult selectionResult) {
        this.selectionResult = selectionResult;
    }
}
