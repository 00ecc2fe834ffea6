/*
 * The private constructor blocks instantiation, and getSecureChannel always throws ISOException
 * with SW_FUNC_NOT_SUPPORTED.
 */
package org.globalplatform;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public final class GPSystem
{
    private GPSystem() {}

    public static SecureChannel getSecureChannel() {
        ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
        return null;
    }
}
