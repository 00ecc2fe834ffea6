package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.SelectionResult;

import java.util.List;

/**
 * A command that needs to be sent as several APDUs.
 */
public interface MultiApduCommand<T> extends Command<T> {

    /**
     * @param selectionResult The state of the card
     * @return List of command APDUs that has to be sent to perform a multi APDU command
     */
    List<ApduCommand> createAdditionalCommands(SelectionResult selectionResult);
}
