/*
 * Builds the application management request APDU, whose data comes from the Adf given at
 * construction. The data is encoded with the selected card's encryption and hash algorithms. As a
 * KEK-protected command, protect hands the KEK key pair to the same Adf that later supplies the
 * request data.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Adf;
import com.assaabloy.seos.access.domain.SelectionResult;

class AmrCommand extends VoidResultCommand implements KekProtected {

    private final Adf adf;

    AmrCommand(Adf adf) {
        this.adf = adf;
    }

    @Override
    public ApduCommand createCommand(SelectionResult result) {
        ApduCommand apduCommand = SeosApduFactory.amrCommand();
        // The request data depends on the selection result, so one Adf can encode differently for
        // each card it is sent to.
        apduCommand.setData(adf.toApplicationManagementRequestData(
            result.encryptionAlgorithm(),
            result.hashAlgorithm(),
            5));
        return apduCommand;
    }

    @Override
    public String toString() {
        return "Application Management Request";
    }

    @Override
    public void protect(SymmetricKeyPair kekKeyPair) {
        adf.protectWith(kekKeyPair);
    }
}
