/*
 * Builds the APDU that activates or deactivates one application OID, chosen by the enable flag
 * fixed at construction; the command yields no result data.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

class EnableDisableADFCommand extends VoidResultCommand {

    private Oid oid;
    private boolean enable;

    EnableDisableADFCommand(Oid oid, boolean enable) {
        this.oid = oid;
        this.enable = enable;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        // True picks the activate APDU and false the deactivate one; both take the OID's seos data
        // and its relative flag.
        if(enable) {
            return SeosApduFactory.activateAdfCommand(oid.seosData(), oid.relative());
        }
        return SeosApduFactory.deactivateAdfCommand(oid.seosData(), oid.relative());
    }

    /**
     * Sent without secure messaging.
     */
    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return "Enable Disable ADF by OID {" +
                "oid=" + oid +
                ", enable=" + enable +
                '}';
    }

    /**
     * Package-level accessor that lets other code in this package read the target OID.
     */
    Oid oid() {
        return oid;
    }
}
