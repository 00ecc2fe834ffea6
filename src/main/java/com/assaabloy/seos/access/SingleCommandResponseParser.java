package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single responsibility unit responsible for handling of command and its accompanied responses.
 * Parser is responsible for encoding command to be transported over the wire. And for processing of the response while
 * handling potential chaining or continuation of response. Parser also performs response validation and post processing
 * related to Secure Messaging handling
 */
class SingleCommandResponseParser<T> extends CommandParser<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SingleCommandResponseParser.class);

    /**
     * May be null, in which case no response is decrypted.
     */
    private final SessionCrypto sessionCrypto;
    /**
     * Collects response data across all chained and continuation responses of one command.
     */
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
    private final boolean requireSecureMessaging;

    /**
     * -1 means chainAndSecureCommand has not run yet; after that it counts down the responses
     * still expected.
     */
    private int responsesToProcess = -1;

    SingleCommandResponseParser(SessionCrypto sessionCrypto, boolean requireSecureMessaging) {
        this.sessionCrypto = sessionCrypto;
        this.requireSecureMessaging = requireSecureMessaging;
    }

    /**
     * Must be called before appendAndDecryptResponse; it also clears any data left from earlier
     * use of this parser.
     */
    List<ApduCommand> chainAndSecureCommand(Command<T> command, SelectionResult selectionResult) {
        List<ApduCommand> apduCommands = super.chainAndSecureCommand(command, selectionResult, sessionCrypto,
                requireSecureMessaging);

        // reset state
        readBuffer = new ByteArrayOutputStream();
        // One response per APDU sent. For example, 3 chained APDUs set the count to 3, and parsing
        // happens on the third response with a valid status.
        responsesToProcess = apduCommands.size();
        return apduCommands;
    }

    PartialCommandResult<T> appendAndDecryptResponse(Command<T> currentCommand, final ApduResult currentResult) {
        if (responsesToProcess == -1) {
            throw new IllegalStateException("response parser is uninitialized");
        }

        // Data is kept even from responses that are about to end processing, so continuation
        // payloads are joined in the order they arrive.
        if (currentResult.hasData()) {
            readBuffer.write(currentResult.data(), 0, currentResult.data().length);
        }

        // These responses return without counting down, so a more-data response does not use up a
        // chained slot.
        if (!currentResult.isValidStatus()) {
            // partial if the card signals that more data is waiting
            final PartialCommandResult.State state = currentResult.isMoreDataStatus() ?
                    PartialCommandResult.State.PARTIAL_RESPONSE : PartialCommandResult.State.FULL;
            return new PartialCommandResult<>(new CommandResult<T>(currentResult.status()), state);
        }

        // parse and decrypt once all expected responses have arrived
        if (--responsesToProcess <= 0) {
            // Decryption uses the last response's status word; for commands that do not use secure
            // messaging, the raw buffer is handed to the parser.
            T result = currentCommand.parseResponse(useSecureMessaging(currentCommand) ?
                    SecureResponseUtil.parseSecureData(sessionCrypto, readBuffer.toByteArray(), currentResult.status(), LOGGER) :
                    readBuffer.toByteArray());

            return new PartialCommandResult<>(new CommandResult<>(currentResult.status(), result,
                    currentResult.toHexString()), PartialCommandResult.State.FULL);
        } else {
            // more responses are expected
            return new PartialCommandResult<>(new CommandResult<T>(currentResult.status()),
                    PartialCommandResult.State.PARTIAL_RESPONSE);
        }
    }

    /**
     * All three must hold: the session requires it, keys exist, and the command supports secure
     * messaging.
     */
    private boolean useSecureMessaging(Command<T> currentCommand) {
        if (requireSecureMessaging && sessionCrypto != null && currentCommand.supportsSecureMessaging()) {
            return true;
        }
        return false;
    }
}
