/*
 * Represents the HOTP object under tag DF47 in one of two modes. PUT objects are built from a
 * counter and a shared secret and can be written to Seos. GET objects are built by Parser from a
 * 20-byte HMAC read back and are the only ones that can produce an OTP through format(). The mode
 * field enforces this split: writeEmpty() throws in GET mode and format() throws in PUT mode.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.DataValidator;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class SeosHotp extends WritableSeosObjectBase {
    public static final SeosTag HOTP_TAG = new SeosTag(0xDF47);

    private static final int FOUR_LOWER_BITS_FILTER = 0x0F;
    private static final int EIGHT_BITS_FILTER = 0xFF;

    /**
     * 20 bytes is the HMAC-SHA1 output length.
     */
    private static final int EXPECTED_MAC_LENGTH = 20;
    private static final int BYTES_IN_LONG = 8;

    private static final int SHARED_SECRET_MIN_LENGTH = 1;
    private static final int SHARED_SECRET_MAX_LENGTH = 64;
    private Mode mode;

    enum Mode {
        GET, PUT
    }

    public SeosHotp(long counter, byte[] sharedSecret) {
        // The payload is the 8-byte counter followed by the secret, built by encodeData.
        super(HOTP_TAG, encodeData(counter, sharedSecret), false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        mode = Mode.PUT;
    }

    SeosHotp(byte[] hmacSha1) {
        super(HOTP_TAG, hmacSha1, false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        // The length check follows super() because Java requires the super call to come first.
        DataValidator.length(hmacSha1, EXPECTED_MAC_LENGTH, "Seos HOTP HMAC");
        mode = Mode.GET;
    }

    /**
     * Only a SeosHotp built from counter and shared secret can be written; one read from Seos throws.
     */
    @Override
    public final boolean writeEmpty() {
        if (mode == Mode.GET) {
            throw new IllegalStateException("SeosHotp not correctly initialized. You can't write a SeosHotp read from Seos, counter and shared secret required");
        }
        return super.writeEmpty();
    }

    /**
     * Calculate a one-time password
     *
     * @param digits number of digits in your otp
     * @return a HOTP calculated as specified in [RFC4226]
     */
    public final String format(int digits) {
        if (mode == Mode.PUT) {
            throw new IllegalStateException("Hash not initialized, SeosHotp needs to be read from Seos to contain a valid OTP");
        }
        byte[] data = Arrays.copyOf(seosData(), seosData().length);
        // The low four bits of the last byte give an offset from 0 to 15, so offset+3 is at most
        // 18 and stays inside the 20-byte MAC.
        int offset = data[data.length - 1] & FOUR_LOWER_BITS_FILTER;
        // Masking the top byte with 0x7F keeps the 31-bit value non-negative.
        int bits = (data[offset] & 0x7F) << 24;
        bits |= (data[offset + 1] & EIGHT_BITS_FILTER) << 16;
        bits |= (data[offset + 2] & EIGHT_BITS_FILTER) << 8;
        bits |= data[offset + 3] & EIGHT_BITS_FILTER;

        // Math.pow returns a double, so the modulus is done in double and then cast. Example: bits
        // 1234567890 with 6 digits gives 567890.
        int otp = (int) ((bits) % (Math.pow(10, digits)));
        return asString(digits, otp);
    }

    /**
     * Left-pads with zeros up to digits; otp 42 with 6 digits gives "000042". A longer number is
     * returned unchanged.
     */
    static String asString(int digits, int otp) {
        StringBuilder result = new StringBuilder(Integer.toString(otp));
        while (result.length() < digits) {
            result.insert(0, "0");
        }
        return result.toString();
    }

    private static byte[] encodeData(long counter, byte[] sharedSecret) {
        DataValidator.length(sharedSecret, SHARED_SECRET_MIN_LENGTH, SHARED_SECRET_MAX_LENGTH, "sharedSecret");
        DataValidator.notNegative(counter, "counter");
        // ByteBuffer writes big-endian by default. Example: counter 1 with a 20-byte secret gives
        // 28 bytes, 00 00 00 00 00 00 00 01 followed by the secret.
        ByteBuffer buffer = ByteBuffer.allocate(sharedSecret.length + BYTES_IN_LONG);
        buffer.putLong(counter);
        buffer.put(sharedSecret);
        return buffer.array();
    }

    static class Parser implements Parsable<SeosHotp> {

        @Override
        public SeosHotp parse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            // Any payload under the HOTP tag is accepted here; the GET constructor rejects lengths
            // other than 20.
            return new SeosHotp(data);
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            return seosTag.equals(HOTP_TAG);
        }
    }
}
