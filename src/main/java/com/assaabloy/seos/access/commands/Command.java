package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Commands that can be sent to a Mobile Seos reader
 * @param <T> Command response's type. Typically the command response should be parsed (useful data extracted) in the
 *            parseResponse method.
 */
public interface Command<T> {

    /**
     * Determines if this command should get secured by the secure messaging
     * @return true if command will be protected, otherwise false.
     */
    boolean supportsSecureMessaging();

    /**
     * Creates the APDU
     * @param selectionResult Data about the type of card that is being talked to
     * @return The APDU to send to the card
     */
    ApduCommand createCommand(SelectionResult selectionResult);

    /**
     * Response parser
     * @param data The response
     * @return Parsed response
     */
    T parseResponse(byte[] data);
}
