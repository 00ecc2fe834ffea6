package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Removes an application from the SEOS filesystem.
 * As parameter the OID of the application must be provided.
 */
class RemoveApplicationCommand extends VoidResultCommand {
    private final Oid oidToRemove;

    RemoveApplicationCommand(Oid oidToRemove) {
        this.oidToRemove = oidToRemove;
    }

    /**
     * The command does not depend on the current selection.
     */
    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return SeosApduFactory.removeApplicationCommand(oidToRemove);
    }

    @Override
    public String toString() {
        return "Remove Application {" + "oid=" + oidToRemove + '}';
    }
}
