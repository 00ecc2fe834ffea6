/*
 * Decodes a reader response into an opening status, where the first byte is a result code and the
 * remaining bytes are the payload. Codes map as follows: 1 to success, 2 to rejected, 3 to
 * anti-passback, 4 through 6 to timed out, and any other value to reader failure.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

public class ReaderResult {

    private final OpeningStatus status;
    private final byte[] payload;
    private final byte resultCode;

    public ReaderResult(final byte[] data) {
        // A null or empty array gives result code -1, which maps to reader failure.
        this.resultCode = firstByte(data);
        this.payload = copyPayload(data);
        this.status = toOpeningStatus(this.resultCode);
    }

    public ReaderResult(final byte resultCode) {
        this.resultCode = resultCode;
        // Unlike the array constructor, which always yields an array, this constructor leaves the
        // payload null.
        this.payload = null;
        this.status = toOpeningStatus(resultCode);
    }

    /**
     * Matches exactly the codes that toOpeningStatus maps to TIMED_OUT.
     */
    public boolean isTimeoutCode() {
        return resultCode >= 0x04 && resultCode <= 0x06;
    }

    public OpeningStatus getStatus() {
        return status;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "ReaderResultCode" +
                ", resultCode: " + HexUtils.toHex(resultCode) +
                ", payload: " + HexUtils.toHex(payload);
    }

    private OpeningStatus toOpeningStatus(final byte result) {
        switch (result) {
            case 0x01:
                return OpeningStatus.SUCCESS;
            case 0x02:
                return OpeningStatus.REJECTED;
            case 0x03:
                return OpeningStatus.READER_ANTI_PASSBACK;
            case 0x04:
            case 0x05:
            case 0x06:
                return OpeningStatus.TIMED_OUT;
            case 0x07:
                return OpeningStatus.READER_FAILURE;
            default:
                return OpeningStatus.READER_FAILURE;
        }
    }

    private byte firstByte(final byte[] array) {
        return array != null && array.length > 0 ? array[0] : -1;
    }

    /**
     * Drops the result code, so {0x01, 0xAA, 0xBB} gives {0xAA, 0xBB}; a null array, or one of
     * length 0 or 1, gives an empty payload rather than null.
     */
    private byte[] copyPayload(final byte[] array) {
        byte[] payload = new byte[0];
        if (array != null && array.length > 1) {
            payload = new byte[array.length - 1];
            System.arraycopy(array, 1, payload, 0, payload.length);
        }
        return payload;
    }
}
