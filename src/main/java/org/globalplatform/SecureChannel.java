/*
 * Each of the four methods throws ISOException with SW_FUNC_NOT_SUPPORTED before it returns.
 * Callers therefore never receive a security level, an unwrap result or a decrypted length, and
 * they must be ready for that status word instead.
 */
package org.globalplatform;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public class SecureChannel
{
    public int getSecurityLevel() {
        ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
        return 0;
    }

    public byte unwrap(final byte[] buffer, final short offset, final short length) {
        ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
        return 0;
    }

    public short decryptData(final byte[] buffer, final short offset, final short length) {
        ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
        return 0;
    }

    public short processSecurity(final APDU apdu) {
        ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
        return 0;
    }
    
    /**
     * The three constants C_MAC, C_DECRYPTION and AUTHENTICATED all have the value 0.
     */
    public static final byte C_MAC = 0;
    public static final byte C_DECRYPTION = 0;
    public static final byte AUTHENTICATED = 0;
}
