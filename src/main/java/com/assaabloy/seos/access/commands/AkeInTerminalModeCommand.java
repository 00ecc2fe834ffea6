/*
 * Carries TerminalAkeParameters for code that handles terminal-mode AKE itself. createCommand and
 * parseResponse both throw IllegalStateException, so this object must be recognized and unpacked
 * through getParameters instead of being run like other commands.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.TerminalAkeParameters;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Marker command carrying the TerminalAKE parameters; it cannot be executed as a regular command.
 */
public class AkeInTerminalModeCommand implements Command<Session> {

    /**
     * Stored as given; the constructor performs no null check.
     */
    private final TerminalAkeParameters parameters;

    AkeInTerminalModeCommand(TerminalAkeParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public ApduCommand createCommand(SelectionResult previousResult) {
        throw new IllegalStateException("This command is not supposed to be used like a regular command");
    }

    @Override
    public Session parseResponse(byte[] response) {
        throw new IllegalStateException("This command is not supposed to be used like a regular command");
    }

    public TerminalAkeParameters getParameters() {
        return parameters;
    }
}
