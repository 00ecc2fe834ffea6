/*
 * Stores the private scalar as a byte array, which is null until set and again after clear.
 */
package app.keys;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

/**
 * The private value S of an elliptic curve key, as unsigned big-endian bytes.
 */
public class EcPrivateKeyHolder {

    private byte[] value;

    public void fromBigInteger(BigInteger s) {
        // Any sign byte is dropped, so 255 is stored as the single byte 0xFF rather than 0x00
        // 0xFF.
        value = BigIntegers.asUnsignedByteArray(s);
    }

    public BigInteger toBigInteger() {
        // Signum 1 reads the bytes as positive, so 0xFF gives 255 rather than -1.
        return new BigInteger(1, value);
    }

    public void setBytes(byte[] buffer, short offset, short length) {
        value = Arrays.copyOfRange(buffer, offset, offset + length);
    }

    /**
     * Copies the value to buffer at offset and returns its length.
     */
    public short getBytes(byte[] buffer, short offset) {
        // The target needs value.length free bytes from offset; calling this before a value is set
        // throws NullPointerException.
        System.arraycopy(value, 0, buffer, offset, value.length);
        return (short) value.length;
    }

    public boolean isInitialized() {
        return value != null;
    }

    public void clear() {
        value = null;
    }
}
