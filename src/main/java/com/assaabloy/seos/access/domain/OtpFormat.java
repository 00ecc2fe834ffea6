package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;

/**
 * Specifies how the OTP value shall be presented after Seos has computed the HOTP.
 */
public final class OtpFormat {

    static final int MIN_FORMAT_SIZE = 6;
    static final int MAX_FORMAT_SIZE = 9;

    private final byte[] encoded;
    private final Type type;

    /**
     * Type of formatting of OTP.
     */
    public enum Type {
        /**
         * Raw value is directly provided.
         */
        RAW,

        /**
         * Value is correctly formatted.
         */
        DIGITS
    }

    private OtpFormat(Type type, byte encoded) {
        this.type = type;
        // The format is one byte: 0 for raw, otherwise the digit count from 6 to 9.
        this.encoded = new byte[] { encoded };
    }

    /**
     * Defines HOTP holding the entire raw HMAC value.
     *
     * @return OTP format.
     */
    public static OtpFormat rawHash() {
        return new OtpFormat(Type.RAW, (byte) 0x00);
    }

    /**
     * Defines HOTP holding a decimal value in the range <code>0-10^size</code> will be created.
     *
     * @param size
     *            size of the format, must be between 6-9.
     * @return OTP format.
     */
    public static OtpFormat formatted(int size) {
        DataValidator.between(size, MIN_FORMAT_SIZE, MAX_FORMAT_SIZE, "size");
        return new OtpFormat(Type.DIGITS, (byte) size);
    }

    final byte[] encoded() {
        return ArrayUtils.copy(encoded);
    }

    /**
     * Gets the type of the OTP value.
     *
     * @return type
     */
    public final Type type() {
        return type;
    }
}
