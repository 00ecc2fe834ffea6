/*
 * Selects the Seos applet by its AID, taken from SeosConstants, and returns no result.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosConstants;

class SelectSeosAID extends VoidResultCommand {
    @Override
    public ApduCommand createCommand(SelectionResult previousResult) {
        // The AID is fixed, so the previous selection result has no effect on the command.
        return SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid());
    }

    @Override
    public String toString() {
        return "Select Seos Application by AID";
    }
}
