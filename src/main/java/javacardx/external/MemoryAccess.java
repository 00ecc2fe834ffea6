/*
 * Every call to readData or writeData throws ISOException with SW_FUNC_NOT_SUPPORTED. No data is
 * read or written, and no caller ever receives the 0 that readData would return.
 */
package javacardx.external;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public class MemoryAccess
{
    public short readData(byte[] buffer, short offset, byte[] nv_buf, short nv_index, short byteCount, short outflags, short expectedData, short outOfBufferCriteria) {
        ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
        return 0;
    }

    public void writeData(byte[] buffer, short offset, short byteCount, byte[] nv_buf, short nv_index, short outflags, short eraseNV, short expectedData) {
        ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
    }
}
