package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;

import java.util.Arrays;

/**
 * Calculated OTP returned by Seos. This should normally be correct formatted, but certain configuration might make the reader provide the raw MAC that the
 * OTP is based on. The host need to give a hint of which format the calculated OTP should be returned.
 */
public class OtpValue implements SeosObject {

    /**
     * The nested tag of the OTP value. It is nested in a {@link com.assaabloy.seos.access.domain.Otp#OTP_TAG}.
     */
    static final SeosTag OTP_VALUE_NESTED_TAG = new SeosTag(0x8F);

    private static final int FOUR_LOWER_BITS_FILTER = 0xf;
    private static final int EIGHT_BITS_FILTER = 0xff;
    private static final int EXPECTED_MAC_LENGTH = 20;

    private final byte[] raw;
    private final OtpFormat format;

    OtpValue(byte[] raw) {
        this.raw = ArrayUtils.copy(raw);
        // A 20-byte value is treated as a raw MAC; any other length must be 6 to 9 or formatted()
        // throws, since each byte is one digit.
        if (raw.length == EXPECTED_MAC_LENGTH) { // Assume it is raw mac, since OTP does not allow so many digits
            format = OtpFormat.rawHash();
        } else {
            format = OtpFormat.formatted(raw.length);
        }
    }

    @Override
    public SeosTag seosTag() {
        return OTP_VALUE_NESTED_TAG;
    }

    @Override
    public byte[] seosData() {
        return ArrayUtils.copy(raw);
    }

    /**
     * Returns the format of the value.
     *
     * @return {@link com.assaabloy.seos.access.domain.OtpFormat.Type}.
     */
    public OtpFormat format() {
        return format;
    }

    /**
     * Gets the formatted OTP value.
     *
     * @return OTP value.
     * @throws IllegalStateException
     *             if actual value is not formatted.
     */
    public String formatted() {
        if (format.type() != OtpFormat.Type.DIGITS) {
            throw new IllegalStateException("Value from Seos is not correctly formatted, OtpFormat: " + format);
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : raw) {
            // Each byte is appended as its decimal number, so the reader is expected to send one
            // digit value per byte.
            builder.append(b);
        }
        return builder.toString();
    }

    /**
     * Gets the raw OTP value.
     *
     * @return raw HMAC value.
     * @throws IllegalStateException
     *             if actual value is not raw.
     */
    public byte[] raw() {
        if (format.type() != OtpFormat.Type.RAW) {
            throw new IllegalStateException("Value from Seos is not raw, OtpFormat: " + format);
        }
        return ArrayUtils.copy(raw);
    }

    /**
     * Returns the raw hash string formatted in the same way as when the reader provides defining a {@link OtpFormat#type()} as <code>Type.DIGITS</code> with
     * the given size.
     *
     * @param size
     *            size of the format, must be between 6-9.
     * @return OTP format.
     */
    public String rawFormatted(int size) {
        if (format.type() != OtpFormat.Type.RAW) {
            throw new IllegalStateException("Value from Seos is not raw, OtpFormat: " + format);
        }
        DataValidator.between(size, OtpFormat.MIN_FORMAT_SIZE, OtpFormat.MAX_FORMAT_SIZE, "size");

        byte[] hash = Arrays.copyOf(raw, raw.length);
        // Dynamic truncation: the low nibble of the last byte picks the offset, at most 15, so
        // bytes offset to offset+3 stay inside a 20-byte MAC.
        int offset = hash[hash.length - 1] & FOUR_LOWER_BITS_FILTER;

        // The top bit of the first byte is masked so the 31-bit value stays positive; for example
        // 0x50EF7F19 mod 10^6 gives 872921.
        int otp = (int) ((((hash[offset] & ((1 << 7) - 1)) << 24) | ((hash[offset + 1] & EIGHT_BITS_FILTER) << 16)
                | ((hash[offset + 2] & EIGHT_BITS_FILTER) << 8) | (hash[offset + 3] & EIGHT_BITS_FILTER)) % Math.pow(10, size));

        return asString(size, otp);
    }

    private static String asString(int digits, int otp) {
        StringBuilder result = new StringBuilder(Integer.toString(otp));
        // Left-pads with zeros to the requested width, for example 4321 with size 6 becomes
        // 004321.
        while (result.length() < digits) {
            result.insert(0, "0"); // pad with leading zero if needed
        }
        return result.toString();
    }

    static class Parser implements Parsable<OtpValue> {

        @Override
        public OtpValue parse(SeosTag tag, SeosTag nestedTag, byte[] data) {
            return new OtpValue(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag nestedTag, byte[] data) {
            return tag.equals(Otp.OTP_TAG) && nestedTag.equals(OTP_VALUE_NESTED_TAG);
        }

    }

}
