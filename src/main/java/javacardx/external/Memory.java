/*
 * Every call to getMemoryAccessInstance throws ISOException with SW_FUNC_NOT_SUPPORTED, so its
 * null return is never reached.
 */
package javacardx.external;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public class Memory
{
    public static MemoryAccess getMemoryAccessInstance(byte buffer_type, Object param, short abort_criterion) {
        ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
        return null;
    }
}
