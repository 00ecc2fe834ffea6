/*
 * Selects an ADF by an ordered list of OIDs using select with privacy. The constructor joins the
 * required OID and any extra ones into one array in the order given. createCommand sends their
 * encoded forms with the privacy key reference, and parseResponse hands the reply to PrivacyUtils,
 * which checks and decrypts it into a SelectionResult.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selects an ADF by a sequence of OIDs using the select command with privacy
 */
class SelectAdfWithPrivacy implements Command<SelectionResult> {

    /**
     * Holds the required OID first, then the additional OIDs in call order; it is assigned only in
     * the constructor.
     */
    private Oid[]         oids;
    private final PrivacyKeyset privacyKeyset;

    SelectAdfWithPrivacy(PrivacyKeyset privacyKeyset, Oid supportedOid,
            Oid... additionalSupportedOids) {
        this.privacyKeyset = privacyKeyset;
        this.oids = joinToArray(supportedOid, additionalSupportedOids);
    }

    @Override
    public ApduCommand createCommand(SelectionResult previousResult) {
        // The OIDs go into the command in array order.
        return SeosApduFactory.selectAdfCommand(privacyKeyset.keyReference(), oids());
    }

    @Override
    public SelectionResult parseResponse(byte[] data) {
        return PrivacyUtils.parseSelectResponse(privacyKeyset, data);
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return "Select ADF by Sequence of OIDs with Privacy {"
                + "privacyKeyset=" + privacyKeyset.keyReference()
                + ", oids=" + Arrays.toString(oids)
                + '}';
    }

    /**
     * Returns copies of each Oid so callers cannot change the OIDs this command sends.
     */
    protected Oid[] getOids() {
        Oid[] copy = new Oid[oids.length];
        for (int i = 0; i < oids.length; i++) {
            copy[i] = Oid.copyOf(oids[i]);
        }
        return copy;
    }

    /**
     * Converts each Oid to its Seos encoding, keeping the same order and count as the oids array.
     */
    protected byte[][] oids() {
        byte[][] oidArray = new byte[oids.length][];
        int oidIndex = 0;
        for (Oid oid : oids) {
            oidArray[oidIndex++] = oid.seosData();
        }
        return oidArray;
    }

    /**
     * With no additional OIDs the result has exactly one element; the varargs array is copied into
     * the list, so later changes to it are not seen here.
     */
    private static Oid[] joinToArray(Oid supportedOid, Oid[] additionalSupportedOids) {
        List<Oid> oidList = new ArrayList<>();
        oidList.add(supportedOid);
        oidList.addAll(Arrays.asList(additionalSupportedOids));
        return oidList.toArray(new Oid[oidList.size()]);
    }
}
