package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.PseudoRandomAuthentication;
import com.assaabloy.seos.access.internal.crypto.SecureData;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Pre-processor to help with offline transmission of commands. This parser splits up commands based on their maximum
 * command length, and decrypts their body using session crypto keys from authentication commands encountered in
 * the input stream.
 */
public class SeosOfflineScriptParser {

  private final SeosOfflineScript script;

  public SeosOfflineScriptParser(final ScriptParameters parameters) {
    // The script is built only to reproduce its setup commands and their indexes; no card is
    // involved.
    this.script = new SeosOfflineScript(parameters);
  }

  /**
   * Decrypt & chain a list of commands for offline transmission.
   * <p>
   * This does the following:
   * <ol>
   * <li>Strip setup commands; for authentication commands, save the pseudo-random data to create session crypto
   * keys.</li>
   * <li>Chain each command according to the maximum length allowed for commands (255 bytes)</li>
   * <li>For other commands, decrypt using the currently stored session crypto keys.</li>
   * </ol>
   */
  public List<ApduCommand> decrypt(final List<ApduCommand> apduCommands) {
    SessionCrypto sessionCrypto = null;
    final List<ApduCommand> result = new ArrayList<ApduCommand>();
    final ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();

    for (int i = 0; i < apduCommands.size(); i++) {
      final Command command;

      // The index assumes each setup command takes exactly one APDU in the list, as the script's
      // own indexing does.
      if ((command = script.setupCommands().get(i)) == null) {
        final ApduCommand apdu = apduCommands.get(i);
        // Chained parts build up in the buffer until the final, unchained part completes the
        // command.
        dataBuffer.write(apdu.getData(), 0, apdu.getData().length);

        if (!apdu.isChained()) {
          // End of command chain, decrypt apdu command data, stop secure messaging, and re-chain based on command
          // data maximum length.
          final byte[] data = decryptBody(sessionCrypto, dataBuffer, apdu);

          // Must be cleared after each complete command so the next command does not inherit
          // earlier data.
          dataBuffer.reset();
          result.addAll(chainCommand(apdu, data));
        }
      // We've received an authentication setup command, ensure all the fields required to calculate session crypto
      // derivations are set.
      // This need only be called prior to parsing the response.
      } else if (command instanceof PseudoRandomAuthentication) {
        ((PseudoRandomAuthentication) command).initIfdRandomsFromApduCommand(apduCommands.get(i));
        // Only the ifd randoms are available offline, so the session is derived without a card
        // response; this replaces any earlier session.
        sessionCrypto = (SessionCrypto) command.parseResponse(null);
      }
    }

    return result;
  }

  /**
   * Decrypts secure messaging command cryptogram if they are present and a session crypto has been established.
   *
   * @param sessionCrypto active secure messaging context
   * @param dataBuffer    data from a potential chained command up until now
   * @param apdu          APDU command which data we're currently parsing.
   * @return decrypted data from secure messaging and the command, or regular command data if secure messaging is not
   * applicable for this command.
   */
  private byte[] decryptBody(
      final SessionCrypto sessionCrypto,
      final ByteArrayOutputStream dataBuffer,
      final ApduCommand apdu
  ) {
    byte[] data = dataBuffer.toByteArray();
    SecureData secureData;

    // If we have secured messaging in the current command and a session crypto with which to unwrap it, do so.
    // If not, assume we're not using secure messaging, and send the data (or start of data stream, in case we're
    // chained) as-is.
    if (apdu.usesSecureMessaging()
        && (secureData = SecureData.parseFromBytes(data)).getDataTag(SecureData.Tags.CRYPTOGRAM) != null
        && sessionCrypto != null) {
      data = sessionCrypto.decrypt(secureData.getDataTag(SecureData.Tags.CRYPTOGRAM).getData());
    }
    return data;
  }

  /**
   * Splits a list of data into continuous commands with the same base command as the one specified.
   *
   * @param original Original APDU command, used to determine base command and flags for the resulting command list
   * @param data     Decrypted command data, but could still be chained for lengths exceeding the max command size.
   * @return A list of APDU commands with the correct base for the given secure messaging state
   */
  private static List<ApduCommand> chainCommand(final ApduCommand original, final byte[] data) {
    int offset = 0;
    final List<ApduCommand> result = new ArrayList<>();
    if (data.length == 0) {
      final ApduCommand copy = original.copyWithoutData(false, false);
      copy.setData(data);
      result.add(copy);
    }
    final ByteArrayInputStream input = new ByteArrayInputStream(data);
    while (input.available() > 0) {
      // Splits the data into chunks of at most 255 bytes, for example 600 bytes become 255, 255
      // and 90.
      final byte[] commandData = new byte[Math.min(ApduCommand.APDU_DATA_MAX_LENGTH, input.available())];
      // This read works only because offset stays 0; a nonzero offset would overrun commandData.
      if (input.read(commandData, offset, commandData.length) != commandData.length) {
        throw new IllegalStateException("Failed to read expected length from data");
      }
      // Every chunk but the last is flagged as chained, and secure messaging is turned off in the
      // copy.
      final ApduCommand copy = original.copyWithoutData(false, input.available() > 0);
      copy.setData(commandData);
      result.add(copy);
    }
    return result;
  }
}
