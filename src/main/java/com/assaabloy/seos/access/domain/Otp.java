package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The OTP is a special SeosObject used for the Seos HOTP feature, which is a handshake between the host and reader to negotiate the OTP counter. When the
 * host is about to authenticate, it sends an OTP object to the reader.
 */
public class Otp extends WritableSeosObjectBase implements WritableSeosObject {

    /**
     * The SeosTag used for OTP related messages.
     */
    public static final SeosTag OTP_TAG = new SeosTag(0xFF47);

    /**
     * 8F80
     */
    public static final byte[] NEXT_OTP_VALUE_SELECTOR = HexUtils.toBytes("8F80");
    /**
     * 8080
     */
    public static final byte[] COUNTER_VALUE_SELECTOR = HexUtils.toBytes("8080");

    private Otp(OtpItem... items) {
        super(OTP_TAG, formatHotp(items), false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
    }

    /**
     * Null items are skipped, which is how an unset optional format is left out of the encoding.
     */
    private static byte[] formatHotp(OtpItem... items) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ASN1OutputStream asn1Encoded = new ASN1OutputStream(output);
        try {
            for (OtpItem item : items) {
                if (item != null) {
                    // Implicit context tags: the number is the item slot plus 16 when the item is
                    // a reference, for example a referenced secret is [17], a literal counter [0].
                    asn1Encoded.writeObject(new DERTaggedObject(false, item.tagNumber(), new DEROctetString(item.data())));
                }
            }
            return output.toByteArray();
        } catch (IOException e) {
            throw new SeosException(e);
        }
    }

    /**
     * Builder for building a HOTP by specifying parts in arbitrary order.
     */
    public static class Builder {

        private static final int COUNTER_TAG_NO = 0;
        private static final int SECRET_TAG_NO = 1;
        private static final int FORMAT_TAG_NO = 2;

        private OtpItem counterItem;
        private OtpItem secretItem;
        private OtpItem formatItem;

        /**
         * @return Build the HOTP.
         */
        public Otp build() {
            // Counter and secret are required; format is optional and passed as null when unset.
            DataValidator.notNull(counterItem, "Counter");
            DataValidator.notNull(secretItem, "Secret");
            return new Otp(counterItem, secretItem, formatItem);
        }

        /**
         * Sets counter value.
         *
         * @param counter
         *            counter value to place in the OTP.
         * @return builder.
         */
        public Builder withCounter(long counter) {
            verifyNotSet(counterItem, "Counter");
            // The counter is always encoded as 8 big-endian bytes, for example 5 becomes
            // 0000000000000005.
            ByteBuffer counterBuffer = ByteBuffer.allocate(Long.BYTES);
            counterBuffer.putLong(counter);
            counterItem = new OtpItem(COUNTER_TAG_NO, false, counterBuffer.array());
            return this;
        }

        /**
         * Points to a counter object which value is placed when building.
         *
         * @param counterReference
         *            counter reference.
         * @return builder.
         */
        public Builder withCounter(SeosTag counterReference) {
            verifyNotSet(counterItem, "Counter");
            counterItem = new OtpItem(COUNTER_TAG_NO, true, counterReference.toBytes());
            return this;
        }

        /**
         * Sets secret.
         *
         * @param secret
         *            secret that will be used to generate the OTP.
         * @return builder.
         */
        public Builder withSecret(byte[] secret) {
            verifyNotSet(secretItem, "Secret");
            secretItem = new OtpItem(SECRET_TAG_NO, false, secret);
            return this;
        }

        /**
         * Points to secret to be used in generating the OTP.
         *
         * @param secretReference
         *            secret reference
         * @return builder.
         */
        public Builder withSecret(KeyNumber secretReference) {
            verifyNotSet(secretItem, "Secret");
            secretItem = new OtpItem(SECRET_TAG_NO, true, secretReference.seosTag().toBytes());
            return this;
        }

        /**
         * Sets format of the OTP.
         *
         * @param format
         *            otp format.
         * @return builder.
         */
        public Builder withFormat(OtpFormat format) {
            verifyNotSet(formatItem, "Format");
            formatItem = new OtpItem(FORMAT_TAG_NO, false, format.encoded());
            return this;
        }

        /**
         * Points to format of the OTP.
         *
         * @param formatReference
         *            format reference.
         * @return builder.
         */
        public Builder withFormat(SeosTag formatReference) {
            verifyNotSet(formatItem, "Format");
            formatItem = new OtpItem(FORMAT_TAG_NO, true, formatReference.toBytes());
            return this;
        }

        /**
         * Each part may be set once, either as a literal value or as a reference, never both.
         */
        private void verifyNotSet(OtpItem item, String name) {
            if (item != null) {
                throw new IllegalArgumentException(name + " has already been specified.");
            }
        }
    }

    private static class OtpItem {

        private static final int REFERENCE_OFFSET = 16;
        private static final int OTP_TAG_NUMBER_FILTER = 0x0F;

        private final int tagNumber;
        private final boolean reference;
        private final byte[] data;

        OtpItem(SeosObject object) {
            // The low four bits give the slot number and bit 0x10 marks a reference, mirroring
            // tagNumber() below; for example tag number 17 yields slot 1 as a reference.
            tagNumber = object.seosTag().tagNumber() & OTP_TAG_NUMBER_FILTER;
            reference = (object.seosTag().tagNumber() & REFERENCE_OFFSET) != 0;
            data = object.seosData();
        }

        OtpItem(int tagNumber, boolean reference, byte[] data) {
            this.tagNumber = tagNumber;
            this.reference = reference;
            this.data = ArrayUtils.copy(data);
        }

        int tagNumber() {
            return tagNumber + (reference ? REFERENCE_OFFSET : 0);
        }

        byte[] data() {
            return ArrayUtils.copy(data);
        }
    }

    static class OtpParser implements Parsable<Otp> {

        @Override
        public Otp parse(SeosTag tag, SeosTag nestedTag, byte[] data) {
            SeosInputStream inputStream = new SeosInputStream(data);
            try {
                // Items are read by position, counter then secret then optional format, so the
                // encoded order must be kept.
                OtpItem counter = new OtpItem(inputStream.readObject());
                OtpItem secret = new OtpItem(inputStream.readObject());
                SeosObject formatObject = inputStream.readObject();
                // A null object is taken to mean the data ended after the secret, leaving the
                // format absent.
                if (formatObject != null) {
                    OtpItem format = new OtpItem(formatObject);
                    return new Otp(counter, secret, format);
                }
                return new Otp(counter, secret);
            } catch (IOException e) {
                throw new SeosException("Failed to parse OTP", e);
            }
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag nestedTag, byte[] data) {
            return tag.equals(OTP_TAG);
        }
    }

}
