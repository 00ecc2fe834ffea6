/*
 * Clears the card filesystem and then initializes it again with default parameters. createCommand
 * returns the clear command and createAdditionalCommands returns the single initialize command
 * that follows it, so the pair has to be sent in that order. No response data is read, so the
 * result is always null.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.Arrays;
import java.util.List;

/**
 * Resets the filesystem.
 */
public class ResetFilesystemCommand implements MultiApduCommand<Void> {
    @Override
    public boolean supportsSecureMessaging() {
        // Both commands go out without secure messaging.
        return false;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return SeosApduFactory.clearFileSystemCommand();
    }

    @Override
    public List<ApduCommand> createAdditionalCommands(SelectionResult selectionResult) {
        // One follow-up command that rebuilds the filesystem using the default parameters from
        // SeosConstants.
        return Arrays.asList(SeosApduFactory.initializeFileSystemCommand(
                SeosConstants.getDefaultInitFilesystemParams()));
    }

    @Override
    public Void parseResponse(byte[] data) {
        // Both Clear Filesystem and Initialize Filesystem return no data.
        return null;
    }

    @Override
    public String toString() {
        return "Reset Filesystem";
    }
}
