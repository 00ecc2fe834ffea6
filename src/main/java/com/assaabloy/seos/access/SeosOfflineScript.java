package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.commands.PseudoRandomAuthentication;
import com.assaabloy.seos.access.commands.SelectionCommands;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.InvalidCounterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that implements off line script execution. The {@link SeosOfflineScriptExecutor} shall be used to perform the
 * actual actions towards the SEOS card.
 *
 * <p>
 * A collection of {@link Command}s are added using the {@link #addScriptCommand} function. After all the commands has
 * been configured, the generated APDU commands are obtained by calling {@link #generateScript()}. These APDU commands
 * are then processed by the {@link SeosOfflineScriptExecutor} and the result is returned and processed by the offline
 * script to decrypt the response.
 * </p>
 *
 * <p>Note: Once an instance has been processed (i.e. {@link #generateScript()} has been called) any command added is
 * not allowed.
 * </p>
 */
public class SeosOfflineScript {

  /**
   * States only move forward: CREATING accepts commands, generateScript moves to GENERATED, and
   * processScriptResult moves to PROCESSED, even if it then throws.
   */
  private enum State {
    CREATING, // The script still accepting new commands
    GENERATED, // The script has been generated and has a stored session
    PROCESSED // The script has been processed and has a stored session
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(SeosOfflineScript.class);
  private final List<ScriptCommand> scriptCommands = new ArrayList<>();
  private SelectionResult selectionResult;
  private final boolean requireSecureMessaging;
  private SessionCrypto sessionCrypto = null;
  private ApduCommandResponseContext context = null;
  private State state = State.CREATING;
  /**
   * Keyed by the index of a setup command in the APDU list. Indexes absent here belong to user
   * commands, whose results are returned to the caller instead of parsed internally.
   */
  private final Map<Integer, Command> setupCommands = new HashMap<>();

  /**
   * Keyed like setupCommands, so a runtime failure while handling a setup command can be reported
   * as a SessionException with the phase it belongs to.
   */
  private final Map<Integer, SessionException.Phase> commandPhases = new HashMap<>();

  /**
   * Creates an off line script instance
   */
  public SeosOfflineScript(final ScriptParameters parameters) {
    requireSecureMessaging = parameters.isRequireSecureMessaging();

    // Counts setup commands so each one's index matches its position in the APDU stream; with the
    // applet select present, the DF select gets index 1.
    int commandIndex = 0;

    if (parameters.isSelectApplet()) {
      final Command<Void> selectSeos = SelectionCommands.selectSeosByAID();
      addSetupCommand(selectSeos, commandIndex++, SessionException.Phase.SELECT_SEOS);
    }

    // If select applet is requested the first command is the select seos applet command and our command indexes hence
    // start at 1.
    final Command selectCommand = selectCommand(parameters);
    addSetupCommand(selectCommand, commandIndex++, SessionException.Phase.SELECT_DF);

    if (parameters.getSymmetricAuthenticationKeyset() != null) {
      // Assigned before the authentication commands are added, so they and every later
      // ScriptCommand capture this selection result; the setup commands added earlier capture
      // null.
      this.selectionResult = parameters.selectionResult();

      final Command<byte[]> getChallenge = SelectionCommands.generalAuthenticatePseudoRandomGetChallenge(
          parameters.getSymmetricAuthenticationKeyset(),
          (short)parameters.getCounter(),
          selectionResult);
      addSetupCommand(getChallenge, commandIndex++, SessionException.Phase.AUTHENTICATION);

      final Command<SessionCrypto> authCommand = SelectionCommands.generalAuthenticatePseudoRandomAuthentication(
          parameters.getSymmetricAuthenticationKeyset(),
          parameters.getCounter(),
          selectionResult,
          parameters.isUseTestVectors());
      // No increment here: this is the last setup command, and user commands are not given
      // indexes.
      addSetupCommand(authCommand, commandIndex, SessionException.Phase.AUTHENTICATION);

      // Parsing with no card response yields the SessionCrypto used to secure the commands added
      // later. That pre-response object goes into each later ScriptCommand, and
      // processScriptResult replaces it once the real response arrives.
      sessionCrypto = authCommand.parseResponse(null);
      sessionCrypto.staticKekKeys(parameters.kekKeyPair());
    }
  }

  /**
   * Builds a script around a session that already exists. No setup commands are recorded, so every
   * response is returned as a user result.
   */
  public SeosOfflineScript(final SelectionResult selectionResult, final boolean requireSecureMessaging,
                           final SessionCrypto sessionCrypto) {
    this.selectionResult = selectionResult;
    this.requireSecureMessaging = requireSecureMessaging;
    this.sessionCrypto = sessionCrypto;
  }

  /**
   * Adds a new {@link Command} to the {@link SeosOfflineScript} object. After all commands has been configured by
   * calling this method the {@link #generateScript()} method must be called in order to get the generated APDU
   * commands.
   *
   * @param command The {@link Command} to be added to the {@link SeosOfflineScript}
   * @return This instance of the {@link SeosOfflineScript} object
   * @throws IllegalStateException if the script was already committed
   */
  public SeosOfflineScript addScriptCommand(final Command command) {
    if (state != State.CREATING) {
      throw new IllegalStateException("The script has already been committed");
    }
    addSessionCommand(command);
    return this;
  }

  /**
   * Generates the APDU commands that shall be sent to the SEOS card for execution.
   *
   * @return A list with generated APDU commands
   * @throws IllegalStateException if the script has already been generated or executed
   */
  public List<ApduCommand> generateScript() {
    if (state == SeosOfflineScript.State.PROCESSED) {
      throw new IllegalStateException("Script has already been executed");
    }
    if (state == SeosOfflineScript.State.GENERATED) {
      throw new IllegalStateException("The script has already been generated");
    }
    state = SeosOfflineScript.State.GENERATED;
    final List<ApduCommand> apduCommands = new ArrayList<>();

    for (final ScriptCommand scriptCommand : scriptCommands) {
      // Each command gets its own response context, built on the session crypto captured when the
      // command was added. Setup commands therefore go out unsecured, and commands added after
      // authentication use the session.
      final List<ApduCommand> commands = new ApduCommandResponseContext(scriptCommand.sessionCrypto())
          .chainAndSecureCommand(
              scriptCommand.command(),
              scriptCommand.selectionResult(),
              scriptCommand.isRequireSecureMessaging());
      if (LOGGER.isDebugEnabled()) {
        for (final ApduCommand command : commands) {
          // The hex string is built and then discarded, so this loop has no visible effect.
          command.toHexString();
        }
      }
      apduCommands.addAll(commands);
    }
    if (sessionCrypto != null) {
      // Generating secure APDUs advances the session state, so it is reset here so that processing
      // the responses starts from the same state the card starts from.
      sessionCrypto.resetSessionState();
    }
    return apduCommands;
  }

  /**
   * Processes the result of a {@link SeosOfflineScriptExecutor} run.
   *
   * @param apduCommands The APDU commands the executor has sent to the SEOS card
   * @param apduResults  The APDU results the executor has received from the SEOS card
   * @return A list of {@link CommandResult} for the commands processed by the {@link SeosOfflineScriptExecutor}
   */
  public List<CommandResult<byte[]>> processScriptResult(final List<ApduCommand> apduCommands,
      final List<ApduResult> apduResults) throws SessionException {
    // Set before the argument check, so a null apduResults still leaves the script unusable for
    // generateScript.
    state = SeosOfflineScript.State.PROCESSED;

    if (apduResults == null) {
      throw new IllegalArgumentException("apduResults must not be null");
    }
    final List<CommandResult<byte[]>> resultList = new ArrayList<>();

    int commandIndex = 0;

    context = new ApduCommandResponseContext(sessionCrypto);
    // The results may hold more entries than the commands, because of GET RESPONSE continuations.
    // commandIndex only advances on a result that is not PARTIAL_RESPONSE, which keeps it aligned
    // with apduCommands.
    for (final ApduResult apduResult : apduResults) {
      try {
        apduResult.toHexString();
        final PartialCommandResult<byte[]> partialCommandResult =
            context.appendAndDecryptResponse(apduCommands.get(commandIndex), apduResult);
        if (partialCommandResult.state() == PartialCommandResult.State.FULL) {
          // A hit here means the response belongs to a setup command and is consumed internally
          // rather than returned.
          final Command command = setupCommands.get(commandIndex);
          final CommandResult<byte[]> result = partialCommandResult.result();
          if (command == null) {
            resultList.add(result);
          } else {
            handleInitCommand(command, apduCommands.get(commandIndex), result);
          }
        }
        if (partialCommandResult.state() != PartialCommandResult.State.PARTIAL_RESPONSE) {
          commandIndex++;
        }
      } catch (final InvalidCounterException e) {
        // A counter mismatch gets its own exception carrying the expected counter, so the caller
        // can rebuild the script with that counter.
        throw new AuthenticationCounterException(e.expectedCounter());
      } catch (RuntimeException e) {
        SessionException.Phase phase;
        if ((phase = commandPhases.get(commandIndex)) != null) {
          throw new SessionException(phase, "Failed to process script results", e);
        } else {
          // Failures on user commands propagate unchanged; only setup-command failures are wrapped
          // with a phase.
          throw e;
        }
      }
    }
    return resultList;
  }

  private void handleInitCommand(final Command command,
      final ApduCommand apduCommand,
      final CommandResult<byte[]> result) {
    // The IFD randoms come from the APDU that was actually sent, and they must be set before the
    // response is parsed to derive the real session keys.
    if (command instanceof PseudoRandomAuthentication) {
      ((PseudoRandomAuthentication) command).initIfdRandomsFromApduCommand(apduCommand);
      sessionCrypto = (SessionCrypto) command.parseResponse(result.responseData());
      // A new context is needed so that responses to user commands after authentication are
      // decrypted with the derived keys.
      context = new ApduCommandResponseContext(sessionCrypto);
    } else {
      command.parseResponse(result.responseData());
    }
  }

  /**
   * Gets the session keys established by this off line script.
   * <p>
   * Note: this call will only return a valid object if the offline script has executed the general authenticate
   * commands
   *
   * @return {@link SessionEstablishmentResult}
   */
  public SessionEstablishmentResult sessionKeys() {
    if (sessionCrypto != null) {
      // Returns null before authentication, or when the script was built without a symmetric
      // keyset.
      return sessionCrypto.keys();
    }
    return null;
  }

  /**
   * Returns the live map rather than a copy; SeosOfflineScriptParser reads it to recognise setup
   * commands by index.
   */
  Map<Integer, Command> setupCommands() {
    return setupCommands;
  }

  private void addSetupCommand(final Command command, final int commandIndex, final SessionException.Phase phase) {
    scriptCommands.add(new ScriptCommand(command, selectionResult, sessionCrypto, requireSecureMessaging));
    setupCommands.put(commandIndex, command);
    commandPhases.put(commandIndex, phase);
  }

  private void addSessionCommand(final Command command) {
    // KEK protection is only applied once a session exists; without one the command is added as
    // is.
    if (command instanceof KekProtected && sessionCrypto != null) {
      sessionCrypto.protectWithKek((KekProtected) command);
    }
    scriptCommands.add(new ScriptCommand(command, selectionResult, sessionCrypto, requireSecureMessaging));
  }

  private Command selectCommand(final ScriptParameters sessionParameters) {
    switch (sessionParameters.getSelect().type()) {
      case ADF:
        return SelectionCommands.selectAdfWithPrivacy(
            sessionParameters.getPrivacyKeyset(),
            sessionParameters.getSelect().adfOid(),
            sessionParameters.getSelect().additionalAdfOids());
      case EXTENDED_ADF:
        return SelectionCommands.extendedSelectAdfWithPrivacy(
            sessionParameters.getPrivacyKeyset(),
            sessionParameters.getSelect().adfOid(),
            sessionParameters.getSelect().additionalAdfOids());
      case GDF:
        return SelectionCommands.selectGdfWithPrivacy(sessionParameters.getPrivacyKeyset());
      default:
        throw new IllegalStateException("Unknown selection type");
    }
  }

  /**
   * Snapshot of the selection and session state at the time a command was added, used when its
   * APDUs are generated.
   */
  private static class ScriptCommand {

    private final Command command;
    private final SelectionResult selectionResult;
    private final SessionCrypto sessionCrypto;
    private final boolean requireSecureMessaging;


    ScriptCommand(final Command command,
        final SelectionResult selectionResult,
        final SessionCrypto sessionCrypto,
        final boolean requireSecureMessaging) {
      this.command = command;
      this.selectionResult = selectionResult;
      this.sessionCrypto = sessionCrypto;
      this.requireSecureMessaging = requireSecureMessaging;
    }

    Command command() {
      return command;
    }

    SelectionResult selectionResult() {
      return selectionResult;
    }

    SessionCrypto sessionCrypto() {
      return sessionCrypto;
    }

    boolean isRequireSecureMessaging() {
      return requireSecureMessaging;
    }
  }
}
