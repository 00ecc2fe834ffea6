/*
 * Gathers the data of successive APDU responses for one logical command and builds the command
 * result once the final response arrives. When the command used secure messaging, it verifies and
 * decrypts the data. Command chaining and securing are handed to CommandParser with the session
 * crypto held here. The read buffer persists between calls, so responses must be fed in the order
 * their APDUs were sent.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates secure messaging for commands and decrypts response from an APDU command.
 * 
 * <p> This class separates the responsibility of encrypting commands and decrypting data into a separate
 * class.
 */
class ApduCommandResponseContext extends CommandParser<byte[]> {
    
    private final static Logger LOGGER = LoggerFactory.getLogger(ApduCommandResponseContext.class);
    private final SessionCrypto sessionCrypto;

    /**
     * Accumulates response data across calls and is emptied only after a full result has been
     * built, so chained and more-data parts join into one body.
     */
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
    
    ApduCommandResponseContext(SessionCrypto sessionCrypto) {
        this.sessionCrypto = sessionCrypto;
    }


    /**
     * @return APDU commands
     */
    List<ApduCommand> chainAndSecureCommand(Command command, SelectionResult selectionResult, boolean requireSecureMessaging) {
        return super.chainAndSecureCommand(command, selectionResult, sessionCrypto, requireSecureMessaging);
    }
    
    /**
     * @throws SeosException
     */
    PartialCommandResult<byte[]> appendAndDecryptResponse(ApduCommand command, ApduResult response) {
        
        if (response.hasData()) {
            readBuffer.write(response.data(), 0, response.data().length);
        }
        
        // The card still holds more data, so the caller must fetch the rest before the buffered
        // bytes are interpreted.
        if (response.isMoreDataStatus()) {
            return new PartialCommandResult<>(new CommandResult<>(response.status()),
                    PartialCommandResult.State.PARTIAL_RESPONSE);
        } else if (command.isChained()) {
            return new PartialCommandResult<>(new CommandResult<>(response.status()),
                    PartialCommandResult.State.PARTIAL_COMMAND);
        } else {

            // A secured response is parsed and verified as a whole, so an empty body at this point
            // cannot be processed.
            if (command.usesSecureMessaging() && readBuffer.size() == 0) {
                throw new SeosException("Secure messaging response body missing");
            }

            byte[] plainData = command.usesSecureMessaging() ?
                    SecureResponseUtil.parseSecureData(sessionCrypto, readBuffer.toByteArray(), response.status(), LOGGER) :
                    readBuffer.toByteArray();
            // Reset so the next command starts with an empty buffer.
            readBuffer.reset();

            // An empty body becomes null response data rather than an empty array.
            return new PartialCommandResult<>(new CommandResult<>(response.status(),
                    plainData.length == 0 ? null : plainData), PartialCommandResult.State.FULL);
        }
    }
}
