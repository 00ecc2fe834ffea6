/*
 * Decodes the authentication info object, tag FF40, from its value bytes when it is constructed.
 * The layout is an optional OID, a counter, and then an optional changed flag. The nested Parser
 * selects this type by tag alone and hands the bytes to the constructor. Any stream error becomes
 * a SeosException that includes the data as hex.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.math.BigInteger;

public final class AuthenticationInfo extends SeosObjectBase {

    public static final SeosTag AUTHENTICATION_INFO_TAG = new SeosTag(0xff40);

    private int authenticationCounter;
    /**
     * Stays null when the data starts directly with the counter.
     */
    private Oid lastAuthenticatedOid;
    private boolean changedFlag;

    AuthenticationInfo(byte[] data) {
        super(AUTHENTICATION_INFO_TAG, data);
        try {
            SeosInputStream inputStream = new SeosInputStream(data);

            SeosObject optionalOid = inputStream.readObject();
            SeosObject counter;

            // Because the OID is optional, the first object read may already be the counter.
            if (optionalOid instanceof Oid) {
                lastAuthenticatedOid = (Oid) optionalOid;
                counter = inputStream.readObject();
            } else {
                counter = optionalOid;
            }
            // BigInteger reads the bytes as signed big-endian, and intValue keeps the low 32 bits.
            // For example, bytes 00 05 give 5, while a single byte 80 gives -128.
            authenticationCounter = new BigInteger(counter.seosData()).intValue();
            SeosObject optionalChanged = inputStream.readObject();
            // changedFlag stays false unless the object after the counter is an AdfChangedFlag.
            if(optionalChanged instanceof AdfChangedFlag) {
                AdfChangedFlag changed = (AdfChangedFlag) optionalChanged;
                changedFlag = changed.isChanged();
            }
        } catch (IOException ex) {
            throw new SeosException("Failed to read authentication info from stream, data: " + HexUtils.toHex(data), ex);
        }
    }

    public final Oid lastAuthenticatedOid() {
        return lastAuthenticatedOid;
    }

    public final int authenticationCounter() {
        return authenticationCounter;
    }

    public final boolean dataChangedFlag() {
        return changedFlag;
    }

    static class Parser implements Parsable<AuthenticationInfo> {

        @Override
        public AuthenticationInfo parse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            return new AuthenticationInfo(data);
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            return seosTag.equals(AUTHENTICATION_INFO_TAG);
        }
    }
}
