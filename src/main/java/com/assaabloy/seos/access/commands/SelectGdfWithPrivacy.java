/*
 * Selects the global ADF using select with privacy under the given privacy keyset. The reply is
 * parsed by PrivacyUtils into a SelectionResult holding the algorithms, OID and diversifier that
 * later commands use.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Same as {@link SelectGdf}, but using the select command with privacy
 */
class SelectGdfWithPrivacy implements Command<SelectionResult> {

    private final PrivacyKeyset privacyKeyset;

    SelectGdfWithPrivacy(PrivacyKeyset privacyKeyset) {
        this.privacyKeyset = privacyKeyset;
    }

    @Override
    public ApduCommand createCommand(SelectionResult previousResult) {
        // Unlike SelectGdf, this variant sends the privacy key reference and asks the card for a
        // response.
        return SeosApduFactory.selectGlobalAdfWithResponseCommand(privacyKeyset.keyReference());
    }

    @Override
    public SelectionResult parseResponse(byte[] data) {
        // MAC checking and decryption of the reply use the same privacy keyset whose reference was
        // sent.
        return PrivacyUtils.parseSelectResponse(privacyKeyset, data);
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return "Select GDF with Privacy {"
                + "privacyKeyset=" + HexUtils.toHex(privacyKeyset.keyReference())
                + '}';
    }
}
