package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * Reads Seos objects from Seos byte input. Internally convert payload octets to {@link SeosTag} and [length, value] to
 * {@link SeosObject}.
 */
public final class SeosInputStream {

    /**
     * A fresh mutable list for each stream; the order of the parsers decides which one wins.
     */
    private final List<Parsable> parsers = ParserFactory.registeredParsers();
    private ASN1InputStream inputStream;

    public SeosInputStream(byte[] bytes) {
        inputStream = new SeosASN1InputStream(ArrayUtils.copy(bytes));
    }

    /**
     * Add custom data parser on top of all parsers registered in {@link ParserFactory}
     *
     * @param parser parser you want to add
     */
    public final void addCustomDataParser(Parsable parser) {
        // Custom parsers go to the front, so they are tried before the registered ones. Each later
        // addition takes precedence over earlier ones.
        parsers.add(0, parser);
    }

    /**
     * Reads the next object in the stream, tries to find a parser for that object from the registered parsers in {@link ParserFactory}
     *
     * @throws IOException if the object is badly formatted
     * @return object in stream or null if there are no more objects in the stream
     */
    public final SeosObject readObject() throws IOException {
        return readObject(null);
    }

    /**
     * Reads the next object in the stream, tries to find a parser for that object from the registered parsers in {@link ParserFactory}
     *
     * Cascades the argument tag as target tag during parsing.
     *
     * @throws IOException if the object is badly formatted
     * @return object in stream or null if there are no more objects in the stream
     */
    public final SeosObject readObject(SeosTag expectedObjectTag) throws IOException {
        SeosObjectInput objectInput = (SeosObjectInput) inputStream.readObject();
        if (objectInput == null) return null;
        byte[] data = objectInput.getOctets();
        SeosTag responseTag = objectInput.seosTag();
        // An expected tag replaces the wire tag for parser matching, but the raw object still
        // keeps the response tag.
        SeosTag seosTag = (expectedObjectTag != null ? expectedObjectTag : responseTag);
        for (Parsable parser : this.parsers) {
            if (parser.canParse(seosTag, responseTag, data)) {
                return parser.parse(seosTag, responseTag, data);
            }
        }
        // If no parser claims the object, it comes back as a plain tag and data object.
        return new SeosObjectImpl(responseTag, data);
    }

    /**
     * Skips all parsers.
     */
    final SeosObject readRawObject() throws IOException {
        SeosObjectInput objectInput = (SeosObjectInput) inputStream.readObject();
        if (objectInput == null) return null;
        return new SeosObjectImpl(objectInput.seosTag(), objectInput.getOctets());
    }



    private static class SeosASN1InputStream extends ASN1InputStream {

        public SeosASN1InputStream(byte[] bytes) {
            super(bytes);
        }

        @Override
        public ASN1Primitive readObject() throws IOException {
            int tag = read();
            // A negative read means end of input, so null is returned; a zero byte is treated as
            // an end-of-contents marker and rejected.
            if (tag <= 0) {
                if (tag == 0) {
                    throw new IOException("unexpected end-of-contents marker");
                }
                return null;
            }
            int tagNo = readTagNumber(this, tag);
            int length = readLength();
            // Only definite lengths are accepted, because every object is rebuilt from its exact
            // length.
            if (length < 0) {
                throw new IllegalStateException("indefinite length not supported");
            }
            return this.buildObject(tag, tagNo, length);
        }

        private int readTagNumber(InputStream s, int tag) throws IOException {
            int tagNo = tag & 0x1f;

            if (tagNo == 0x1f) {
                tagNo = 0;

                int b = s.read();

                // subsequent bytes with the high bit set continue the tag number
                while (b >= 0 && (b & 0x80) != 0) {
                    // Each continuation byte adds 7 bits. For example, bytes 0x81 0x05 give
                    // (1<<7)|5 = 133.
                    tagNo = (tagNo | (b & 0x7F)) << 7;
                    b = s.read();
                }

                if (b < 0) {
                    throw new EOFException("EOF found inside tag value.");
                }

                tagNo |= (b & 0x7F);
            }

            return tagNo;
        }


        @Override
        protected ASN1Primitive buildObject(int tag, int tagNo, int length) throws IOException {
            // 4 is the ASN.1 OCTET STRING tag
            return new SeosObjectInput(tag, tagNo, (DEROctetString) super.buildObject(OCTET_STRING, OCTET_STRING, length));
        }
    }

    private static class SeosObjectInput extends DEROctetString {

        private static final int TAG_NUMBER_FILTER = 0x1F;
        private static final int HIGH_BIT_FILTER = 0x80;

        private int tag;
        private int tagNo;

        SeosObjectInput(int tag, int tagNo, DEROctetString octetString) {
            super(octetString.getOctets());
            this.tag = tag;
            this.tagNo = tagNo;
        }

        /**
         * A Seos tag is max 16 bits, meaning either of: 1 byte, 2 byte without low tag number, 2 byte with low tag number
         *
         * If the tag number has its high bit set we throw an exception
         *
         * @return max two byte unsigned short Seos tag
         */
        SeosTag seosTag() {
            int tagValue = tag;
            // For a multi-byte tag the first byte is shifted up and the tag number is appended.
            // For example, 0xDF then 0x47 gives 0xDF47. A tag number of 0x80 or above would need
            // more than two bytes.
            if ((tag & TAG_NUMBER_FILTER) == 0x1f) {
                if ((tagNo & HIGH_BIT_FILTER) != 0) {
                    throw new SeosException("Seos supports max two byte tags");
                }
                tagValue = (tagValue << 8) + tagNo;
            }
            return new SeosTag(tagValue);
        }

    }

    private static class SeosObjectImpl extends SeosObjectBase {

        SeosObjectImpl(SeosTag seosTag, byte[] data) {
            super(seosTag, data);
        }
    }
}
