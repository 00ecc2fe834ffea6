/*
 * Builds the APDU that globally enables or disables ADF selection, choosing activate or deactivate
 * from the flag fixed at construction; it yields no result and runs without secure messaging.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;

class GlobalEnableDisableCommand extends VoidResultCommand {

    private final boolean enable;

    GlobalEnableDisableCommand(boolean enable) {
        this.enable = enable;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        if(enable) {
            return SeosApduFactory.activateGlobal();
        }
        return SeosApduFactory.deactivateGlobalCommand();
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        // Shows the state as the word enable or disable rather than the raw boolean.
        return "Globally Enable Disable ADF Selection {" +
                (enable ? "enable" : "disable") +
                '}';
    }
}
