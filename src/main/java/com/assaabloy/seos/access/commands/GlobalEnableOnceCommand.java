/*
 * Builds the APDU that enables ADF selection globally for a single use; it runs without secure
 * messaging and yields no result data.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Globally enables ADF selection for one use.
 */
class GlobalEnableOnceCommand extends VoidResultCommand {

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return SeosApduFactory.activateGlobalOneTime();
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        // Uses the same label as the global enable/disable command, told apart by the enableOnce
        // marker.
        return "Globally Enable Disable ADF Selection {" +
                "enableOnce" +
                '}';
    }
}
