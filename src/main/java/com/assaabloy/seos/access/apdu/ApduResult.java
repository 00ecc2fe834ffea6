/*
 * Splits a raw response APDU into a trailing two-byte status word and any data before it, and
 * serializes it back in the same order. The status checks compare against StatusWord constants.
 * equals and hashCode both use the hex form of toBytes, so they agree with each other.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * Represents a Response APDU: optional data followed by a status word
 *
 */
public final class ApduResult {

    private static final int STATUS_WORD_LENGTH = 2;
    private StatusWord status;
    private byte[] data;

    /**
     * A null input, or one shorter than two bytes, leaves status null. Exactly two bytes sets a
     * status but leaves data null, so hasData is false. Example: 01 02 90 00 yields data 01 02 and
     * status 90 00.
     */
    public ApduResult(byte[] result) {
        if (result != null) {
            if (result.length >= STATUS_WORD_LENGTH) {
                int responseOffset = result.length - STATUS_WORD_LENGTH;
                byte[] statusBytes = new byte[STATUS_WORD_LENGTH];
                System.arraycopy(result, responseOffset, statusBytes, 0, STATUS_WORD_LENGTH);
                this.status = StatusWord.parse(statusBytes);
            }
            if (result.length > STATUS_WORD_LENGTH) {
                this.data = new byte[result.length - STATUS_WORD_LENGTH];
                System.arraycopy(result, 0, this.data, 0, this.data.length);
            }
        }
    }

    public ApduResult(StatusWord status, byte[] data) {
        this.data = data;
        this.status = status;
    }

    public ApduResult(StatusWord status) {
        this.status = status;
    }

    public static ApduResult parseHexString(String apduString) {
        return new ApduResult(HexUtils.toBytes(apduString));
    }

    public final boolean isValidStatus() {
        return StatusWord.NO_ERROR.equals(this.status);
    }

    public final boolean isMoreDataStatus() {
        return StatusWord.BYTES_REMAINING.equals(this.status);
    }

    public final boolean isFileNotFoundStatus() {
        return StatusWord.FILE_NOT_FOUND.equals(this.status);
    }

    /**
     * Any status other than success or bytes-remaining counts as an error, including a null
     * status.
     */
    public final boolean isErrorStatus() {
        return !isValidStatus() && !isMoreDataStatus();
    }

    public final boolean hasData() {
        // Checks only for null, so an empty array given to the two-argument constructor still
        // counts as data.
        return this.data != null;
    }

    public final StatusWord status() {
        return status;
    }

    public final byte[] data() {
        return ArrayUtils.copy(data);
    }

    public final String dataToHexString() {
        return hasData() ? HexUtils.toHex(data) : null;
    }

    public final String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    /**
     * Data, when present, precedes the status word, mirroring the byte-array constructor.
     */
    public final byte[] toBytes() {
        FluentOutputStream outputStream = new FluentOutputStream();
        if (hasData()) {
            outputStream.write(data);
        }
        outputStream.write(status.toBytes());
        return outputStream.toByteArray();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApduResult)) return false;

        return toHexString().equals(((ApduResult)o).toHexString());
    }

    @Override
    public final int hashCode() {
        return toHexString().hashCode();
    }

    @Override
    public final String toString() {
        return toHexString();
    }

}
