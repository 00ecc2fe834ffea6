/*
 * Holds a one-byte result code and an optional payload. The byte-array constructor splits raw data
 * into the first byte as code and the rest as payload, while fromStatusWord maps a status word to
 * code 1 or 2. Equality compares the code and the payload contents.
 */
package app.keys;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

public class EndOfTransactionFragment {
    public static final byte CODE_NONE = -1;
    public static final byte CODE_1 = 1;
    public static final byte CODE_2 = 2;
    public static final byte CODE_3 = 3;
    public static final byte CODE_4 = 4;
    public static final byte CODE_5 = 5;
    public static final byte CODE_6 = 6;
    public static final byte CODE_7 = 7;
    private final byte resultCode;
    private byte[] payload;

    public EndOfTransactionFragment(byte[] data) {
        this.resultCode = this.parseResultCode(data);
        this.payload = this.copyPayload(data);
    }

    public EndOfTransactionFragment(byte resultCode) {
        this.resultCode = resultCode;
        this.payload = null;
    }

    public EndOfTransactionFragment(byte resultCode, byte[] payload) {
        this.resultCode = resultCode;
        this.payload = payload;
    }

    public static EndOfTransactionFragment fromStatusWord(int statusWord) {
        // Only 36864 gives code 1; every other status word gives 2.
        return statusWord == 36864 ? new EndOfTransactionFragment((byte) 1) : new EndOfTransactionFragment((byte) 2);
    }

    public boolean isSuccess() {
        // True only for codes 4, 5 and 6, so codes 1 and 2 from fromStatusWord never count as
        // success.
        return this.resultCode <= 6 && this.resultCode >= 4;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte getResultCode() {
        return this.resultCode;
    }

    @Override
    public String toString() {
        return String.format("SeosLockProfileFragmentEndOfTransaction, resultCode: %s, payload: %s", HexUtils.toHex(this.resultCode), HexUtils.toHex(this.payload));
    }

    private byte parseResultCode(byte[] data) {
        // Null or empty data yields CODE_NONE, -1.
        return data != null && data.length > 0 ? data[0] : CODE_NONE;
    }

    private byte[] copyPayload(byte[] data) {
        // Null data or data of length 0 or 1 gives an empty array rather than null; for {5, 9, 8}
        // the payload is {9, 8}.
        byte[] payload = new byte[0];
        if (data != null && data.length > 1) {
            payload = new byte[data.length - 1];
            System.arraycopy(data, 1, payload, 0, payload.length);
        }

        return payload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            EndOfTransactionFragment that = (EndOfTransactionFragment) o;
            if (this.resultCode != that.resultCode) {
                return false;
            } else {
                // A null payload and an empty one differ here, so new
                // EndOfTransactionFragment((byte) 5) is not equal to one parsed from {5}.
                return Arrays.equals(this.payload, that.payload);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = this.resultCode;
        result = 31 * result + Arrays.hashCode(this.payload);
        return result;
    }
}
