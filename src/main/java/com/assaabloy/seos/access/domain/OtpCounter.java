package com.assaabloy.seos.access.domain;

import java.nio.ByteBuffer;

/**
 * OTP Counter indicates the current OTP counter on reader side.
 */
public class OtpCounter implements SeosObject {

    /**
     * The nested tag of the OTP counter. It is nested in a {@link com.assaabloy.seos.access.domain.Otp#OTP_TAG}.
     */
    public static final SeosTag OTP_COUNTER_NESTED_TAG = new SeosTag(0x80);

    private final long counter;

    OtpCounter(byte[] raw) {
        ByteBuffer wrapped = ByteBuffer.wrap(raw);
        // Reads exactly the first 8 bytes as a big-endian long; fewer than 8 throws
        // BufferUnderflowException and any extra bytes are ignored.
        counter = wrapped.getLong();
    }

    /**
     * Get OTP counter.
     *
     * @return counter.
     */
    public long counter() {
        return counter;
    }

    @Override
    public SeosTag seosTag() {
        return OTP_COUNTER_NESTED_TAG;
    }

    @Override
    public byte[] seosData() {
        return ByteBuffer.allocate(Long.BYTES).putLong(counter).array();
    }

    static class Parser implements Parsable<OtpCounter> {

        @Override
        public OtpCounter parse(SeosTag tag, SeosTag nestedTag, byte[] data) {
            return new OtpCounter(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag nestedTag, byte[] data) {
            return tag.equals(Otp.OTP_TAG) && nestedTag.equals(OTP_COUNTER_NESTED_TAG);
        }
    }
}
