/*
 * Verifies a secure messaging response against the plain status word and returns its decrypted
 * payload.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.internal.crypto.SecureData;
import com.assaabloy.seos.access.internal.crypto.SecureDataTag;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import org.slf4j.Logger;

final class SecureResponseUtil {

    private SecureResponseUtil () {}

    static byte[] parseSecureData(SessionCrypto sessionCrypto, final byte[] responseData, StatusWord plainStatusWord, Logger logger) {
        final SecureData secureData = SecureData.parseFromBytes(responseData);
        byte[] response;

        // Verification runs before any decryption, so decrypted data is returned only after
        // verifyResponse has completed.
        sessionCrypto.verifyResponse(secureData, plainStatusWord);

        // Without a cryptogram tag the result stays an empty array, which
        // ApduCommandResponseContext turns into null response data.
        response = new byte[0];

        final SecureDataTag cryptogramTag = secureData.getDataTag(SecureData.Tags.CRYPTOGRAM);
        if (cryptogramTag != null) {
            response = sessionCrypto.decrypt(cryptogramTag.getData());
            logger.debug("Decrypted secure messaging data ({} bytes)", response.length);
        }

        return response;
    }
}
