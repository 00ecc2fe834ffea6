/*
 * Decides whether a SELECT by AID is meant for the card and builds the answer to one. isSeosSelect
 * gates the request, and wrapResponse echoes the requested AID back inside an FCI template with
 * status 9000.
 */
package app.keys;

import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.Arrays;

/**
 * A reader's SELECT by AID as the phone answers it over NFC.
 */
final class SeosApduHelper {

    private static final byte FCI_TEMPLATE_TAG = 0x6F;
    private static final byte DF_NAME_TAG = (byte) 0x84;

    private SeosApduHelper() {
    }

    /**
     * Only a SELECT of the card's whole AID reaches the card.
     */
    static boolean isSeosSelect(byte[] selectionCriteria) {
        // Arrays.equals needs the same length and bytes, so a partial AID, or one with extra
        // bytes, is refused.
        return Arrays.equals(SeosConstants.getSeosAppletAid(), selectionCriteria);
    }

    /**
     * The answer to an accepted SELECT: an FCI template naming the selected AID, then 9000.
     */
    static ApduResult wrapResponse(byte[] selectionCriteria) {
        byte[] fci = new byte[4 + selectionCriteria.length];
        fci[0] = FCI_TEMPLATE_TAG;
        // Each length takes one byte. For a 10-byte AID the result is 6F 0C 84 0A followed by the
        // AID, 14 bytes in all.
        fci[1] = (byte) (2 + selectionCriteria.length);
        fci[2] = DF_NAME_TAG;
        fci[3] = (byte) selectionCriteria.length;
        System.arraycopy(selectionCriteria, 0, fci, 4, selectionCriteria.length);
        return new ApduResult(StatusWord.NO_ERROR, fci);
    }
}
