/*
 * Turns one command into the list of APDUs to transmit. The main APDU comes first, followed by any
 * additional ones from a multi-APDU command. Each one's data is optionally wrapped by the session
 * crypto, then split into chained APDUs when it exceeds the maximum APDU data length. Secure
 * messaging applies only when it is required, a session crypto exists and the command supports it.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.MultiApduCommand;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse commands.
 * 
 * <p>
 * Commands may have to be split up in several APDUs. Additionally, secure messaging allows the payload of the
 * first secured command to be split and transferred by several commands.
 */
class CommandParser<T> {

    private final static Logger LOGGER = LoggerFactory.getLogger(CommandParser.class);

    CommandParser() {
    }
    
    List<ApduCommand> chainAndSecureCommand(Command<T> command, SelectionResult selectionResult, SessionCrypto sessionCrypto, boolean requireSecureMessaging) {

        List<ApduCommand> originalCommands = new ArrayList<>();
        originalCommands.add(command.createCommand(selectionResult));

        List<ApduCommand> resultCommands = new ArrayList<>();

        if (command instanceof MultiApduCommand) {
            originalCommands.addAll(((MultiApduCommand) command).createAdditionalCommands(selectionResult));
        }

        for (ApduCommand originalCommand : originalCommands) {
            byte[] commandData;

            // Secured data is built separately for each APDU from a header copy marked as secured
            // and not chained, the plain data and Le, so the split below works on the secured
            // bytes.
            if (useSecureMessaging(requireSecureMessaging, sessionCrypto, command)) {
                commandData = sessionCrypto
                        .createSecureData(originalCommand.copyWithoutData(true, false), originalCommand.getData(), originalCommand.getLe()).toByteArray();
            } else {
                commandData = originalCommand.getData();
            }

            if (commandData.length > 0) {
                ByteArrayInputStream input = new ByteArrayInputStream(commandData);

                // Split the data into chained APDUs of at most 255 bytes each
                while (input.available() > 0) {
                    // For example, 600 bytes of data give parts of 255, 255 and 90 bytes.
                    byte[] partialData = new byte[Math.min(ApduCommand.APDU_DATA_MAX_LENGTH, input.available())];
                    input.read(partialData, 0, partialData.length);

                    // The chained flag is true while bytes remain, so in the 600-byte example only
                    // the last, 90-byte part is unchained.
                    ApduCommand resultCommand = originalCommand.copyWithoutData(useSecureMessaging(requireSecureMessaging, sessionCrypto, command), input.available() > 0);
                    resultCommand.setData(partialData);
                    resultCommands.add(resultCommand);
                }

                if (resultCommands.size() > 1) {
                    LOGGER.debug("Split APDU command with {} bytes into {} APDUs", commandData.length, resultCommands.size());
                }
            } else {
                // When the resulting data is empty, the original APDU is added as is, with no
                // split and no secured header copy.
                resultCommands.add(originalCommand);
            }
        }

        return resultCommands;
    }
    
    private boolean useSecureMessaging(boolean requireSecureMessaging, SessionCrypto sessionCrypto, Command<T> command) {
        return requireSecureMessaging && sessionCrypto != null && command.supportsSecureMessaging();
    }
}
