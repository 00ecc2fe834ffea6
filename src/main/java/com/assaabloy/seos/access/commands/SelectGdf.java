/*
 * Selects the global ADF with a plain select command and expects no result data.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;

class SelectGdf extends VoidResultCommand {

    /**
     * The previous selection result is not used; the command is always the same.
     */
    @Override
    public ApduCommand createCommand(SelectionResult previousResult) {
        return SeosApduFactory.selectGlobalAdfCommand();
    }

    @Override
    public String toString() {
        return "Select GDF";
    }
}
