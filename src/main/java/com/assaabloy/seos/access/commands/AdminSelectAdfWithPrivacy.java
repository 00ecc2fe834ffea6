/*
 * Builds the ADF selection command from the OIDs held by the SelectAdfWithPrivacy parent, but with
 * the admin select APDU, and describes itself in toString by that OID sequence.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

import java.util.Arrays;

/**
 * Selects ADF using the admin select command.
 */
class AdminSelectAdfWithPrivacy extends SelectAdfWithPrivacy {

    AdminSelectAdfWithPrivacy(PrivacyKeyset privacyKeyset, Oid knownOid, Oid... otherKnownOids) {
        super(privacyKeyset, knownOid, otherKnownOids);
    }

    /**
     * Ignores previousResult, because the APDU depends only on the OID list fixed at construction.
     */
    @Override
    public ApduCommand createCommand(SelectionResult previousResult) {
        return SeosApduFactory.adminSelectAdfCommand(oids());
    }

    @Override
    public String toString() {
        return "Select ADF by Sequence of OIDs {oids="+ Arrays.toString(getOids()) + "}";
    }
}
