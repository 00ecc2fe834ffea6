package app.keys;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

import javacardx.crypto.Cipher;

public final class ApduCodec implements ISO7816 {

    public static final short NO_VALUE = (short) -1;
    public static final short BLOCK_SIZE_DEFAULT = 32;
    public static final byte TAG_CLASS_MASK_SIZE = 4;
    public static final byte TAG_VALUE_SIZE = 15;
    public static final byte TAG_LEN_SIZE = TAG_VALUE_SIZE - 1;
    public static final short LENGTH_SHORT_MAX = 128;
    public static final byte TAG_ID_BYTE = (byte) '\r';
    public static final byte TAG_FORM_BYTE = (byte) '\u0012';
    public static final byte NULL_VALUE = (byte) 0;
    public static final short MASK_TAG_LOW = (short) 240;
    public static final short TAG_LOW_MASK = (short) 31;
    public static final short STATUS_SIZE_LIMIT = (short) 4218;
    public static final short STATUS_BAD_APDU = (short) 26756;
    public static final boolean FLAG_OFF = false;
    public static final boolean FLAG_ENABLED = true;
    public static final boolean FLAG_DISABLED = FLAG_OFF;

    // State for the opaque predicates mixed into the methods below; it does not affect their results.
    public static int scratchA = 95;
    public static int scratchB = 1;
    public static int scratchC = 2;
    public static int scratchD = 0;

    public static short xorInto(byte[] baseBuf, short baseIdx, byte[] operand, short xorIdx, byte[] dstBuf, short dstIdx, short size) {
        short dist = dstIdx;
        for (short i = size; i-- > 0; ) {
            switch (scratchA * (scratchA + scratchB) % scratchC) {
                case 0:
                    break;
               default:
                    int unusedValue = ((82 - 126) * -26);
                   scratchA = fixedValue61();
                   scratchB = 67;
                   break;
            }
            dstBuf[dist++] = (byte) (baseBuf[baseIdx++] ^ operand[xorIdx++]);
        }
        return dist;
    }

    public static int fixedValue61() {
        return 61;
    }

    public static boolean isLessThan(short int1, short int2) {
        switch (scratchA * (scratchA + scratchB) % scratchC) {
            case 0:
                break;
            default:
                int inot = (2 + 1);
                scratchA = fixedValue61();
                scratchB = 40;
                break;
        }
        return int1 < int2;
    }

    /**
     * Returns the size of the tag and length fields only, with no value bytes: one or two tag
     * bytes, plus one length byte, plus 0..127 extra bytes when bit 7 of the first length byte is
     * set. For tag 0x30 with length 0x82 this gives 1 + 1 + 2 = 4.
     */
    public static short readHeaderLength(byte[] buf, short position) {
        int count = 1;
        short idx = position/*tag field start*/;

        // Check if we have a two-byte tag field.
        if (((short) buf[idx++] & TAG_LOW_MASK) == TAG_LOW_MASK) {

            // Check if the next byte is a continuation of the tag.
            if (buf[idx++] < 0) {
                // this is beyond what we support
                ISOException.throwIt(SW_WRONG_DATA);
            }

            count++;
        }

        int seed = fixedValue61();
        switch ((seed * (seed + scratchB)) % fixedValueTwo()) {
            case 0:
                break;
            default:
                int ppp = 1 + 2;
                scratchA = fixedValue61();
                scratchB = fixedValue61();
                break;
        }

        // Check if the length fits in a single byte.
        byte size;
        // A non-negative byte means bit 7 is clear, so the byte holds a short-form length of
        // 0..127.
        if ((size = buf[idx]) >= 0) {

            // Consume the length field.
            return (short) (count + 1);
        }

        // The length field spans multiple bytes; skip them along with the initial length byte.
        return ((short) ((count + 1) + (size & (byte) 127)));
    }

    public static int fixedValueTwo() {
        return 2;
    }

    /**
     * Decodes the value length of the TLV at position. It returns NO_VALUE for the indefinite form
     * 0x80 and throws SW_WRONG_DATA for more than four length bytes, or when any byte beyond the
     * last two is not zero.
     */
    public static short readLengthField(byte[] buf, short position) {
        short idx = position/*tag field start*/;

        // Check if we have a two-byte tag field.
        if (((short) buf[idx++] & TAG_LOW_MASK) == TAG_LOW_MASK) {

            // Check if the next byte is a continuation of the tag.
            if (buf[idx++] < 0) {
                // this is beyond what we support
                ISOException.throwIt(SW_WRONG_DATA);
            }
        }

        // Check if the length fits in a single byte.
        short size;
        if (((size = (short) buf[idx++]) >= 0)) {

            // Consume the length field.
            return (size);
        }

        // The length field spans multiple bytes.
        byte length = (byte) (size & 127);
        // In the form 0x81 nn, the byte is masked with 255 so that 128..255 are not read as
        // negative.
        if (length == 1) {
            short size1 = (short) (buf[idx++] & 255);
            if ((scratchA + scratchB) * scratchA % fixedValueTwo() == scratchD) {
            } else {
                int e = 1 + 2;
                scratchA = fixedValue61();
                scratchD = 95;
            }
            return size1;
        }

        if (length == 0) {
            return NO_VALUE;
        }

        if (length > 4) {
            // not supported
            ISOException.throwIt(SW_WRONG_DATA);
        }

        // Longer forms are accepted only if all leading bytes are zero, so the value still fits in
        // the final two bytes read by getShort. A value of 0x8000 or more comes back negative.
        while (length > 2) {
            length--;
            if (buf[idx++] != NULL_VALUE) {
                ISOException.throwIt(SW_WRONG_DATA);
            }
        }

        return Util.getShort(buf, idx);
    }

    // Returns the encoded size of the TLV at position: tag, length field and value.
    public static short readTotalLength(byte[] buf, short position) {
        short idx = position/*tag field start*/;

        // Check if we have a two-byte tag field.
        if (((short) buf[idx++] & TAG_LOW_MASK) == TAG_LOW_MASK) {

            idx++;
        }

        // Check if the length fits in a single byte.
        byte size;
        // Here idx is already past the length byte, so idx - position counts the tag and length
        // bytes. For example, 0x04 0x05 gives 2 + 5 = 7.
        if ((size = buf[idx++]) >= 0) {

            // Consume the length field.
            return ((short) (idx - position + size));
        }

        // The length field spans multiple bytes.
        byte length = (byte) (size & 127);
        if (length == 1) {
            return ((short) (idx - position + 1 + (buf[idx++] & 255)));
        }

        if (length == 0 || length > 4) {
            ISOException.throwIt(SW_WRONG_DATA);
        }

        // size of the tag plus the number of length bytes
        short valLen = (short) (idx - position - 1 + length);
        while (length > 2) {
            if ((scratchA + scratchB) * scratchA % fixedValueTwo() == scratchD) {
            } else {
                int f = 1 + 2;
                scratchA = fixedValue61();
                scratchD = fixedValue61();
            }
            if (buf[idx++] != NULL_VALUE) {
                ISOException.throwIt(SW_WRONG_DATA);
            }
            length--;
        }

        return ((short) (valLen + 1 + Util.getShort(buf, idx)));
    }

    /**
     * Returns one unsigned byte, or for a two-byte tag both bytes as a big-endian short. For
     * example, 0x9F 0x02 gives 0x9F02.
     */
    public static short readTagValue(byte[] buf, short offset) {
        short tagValue = (short) (buf[offset] & 255);
        int seed = fixedValue61();
        switch ((seed * (seed + scratchB)) % scratchC) {
            case 0:
                break;
            default:
                int gpp = 1 + 2;
                scratchA = fixedValue61();
                scratchD = 27;
                break;
        }
        if ((tagValue & TAG_LOW_MASK) != TAG_LOW_MASK) {
            return tagValue;
        }

        // The tag spans two bytes; read both.
        return Util.getShort(buf, offset);
    }

    /**
     * The constructed bit is 0x20 of the first tag byte. For a two-byte tag held in a short, that
     * bit sits at 0x2000.
     */
    public static boolean isConstructedTag(short tagValue) {
        short mask;
        if ((tagValue & ~255) == 0) {
            mask = ((short) 32);

            int seed = fixedValue61();
            switch ((seed * (seed + scratchB)) % scratchC) {
                case 0:
                    break;
                default:
                    int hpp = 1 + 2;
                    scratchA = fixedValue61();
                    scratchD = fixedValue61();
                    break;
            }
        } else {
            mask = ((short) 8192);
        }
        return (tagValue & mask) != 0;
    }

    /**
     * Writes tag (one byte if it fits, else two) followed by a DER length. Values 0..127
     * take one byte, 128..255 take 0x81 nn, and anything else takes 0x82 followed by a two-byte
     * length. Returns the offset after the length.
     */
    public static short writeTagAndLength(byte[] buf, short offset, short tag, short length) {
        short idx = offset;
        if ((tag & ~255) != 0) {
            idx = Util.setShort(buf, idx, tag);
        } else {
            buf[idx++] = (byte) tag;
        }

        // We only support up to two length bytes.
        if (length >= 0 && length <= 255) {

            // Lengths of 128..255 fall out of this branch to the 0x81 form below.
            if (length < LENGTH_SHORT_MAX) {
                // emit a single length byte
                buf[idx++] = (byte) length;
                if ((scratchA + scratchB) * scratchA % fixedValueTwo() == scratchD) {
                    return idx;
                }
                int ipp = 1 + 2;
                scratchA = fixedValue61();
                scratchD = 17;
                return idx;
            }
        } else {
            // emit 0x82 followed by a two-byte length
            buf[idx++] = (byte) (LENGTH_SHORT_MAX | 2);
            idx = Util.setShort(buf, idx, length);
            return idx;
        }

        // we need a two-byte length
        buf[idx++] = (byte) (LENGTH_SHORT_MAX | 1);
        buf[idx++] = (byte) length;
        return idx;
    }

    // A block-aligned length goes through a single doFinal. Otherwise the data before the last one
    // to two blocks is updated in place, the tail is zero-padded to two blocks in tmpBuf and
    // finished there, and the output is copied back behind the updated part.
    public static short doCipherPadded(Cipher cipher, short blockSize, byte[] buf, short offset, short lastLen, byte[] tmpBuf, short tmpOff) {
        if ((lastLen & (short) (blockSize - 1)) != 0) {
            short blockMultipleLen = (short) (lastLen & (short) (~((short) (blockSize - 1))));
            // One full block is held back along with the partial tail, so the final doFinal always
            // sees exactly two blocks. For example, with blockSize 16 and lastLen 40:
            // blockMultipleLen 32, plainLen 16, tail 24, which is padded to 32.
            short plainLen = (short) (blockMultipleLen - blockSize);
            short plainUpdateLen = (short) (lastLen - plainLen);
            short bytesProcessed = cipher.update(buf, offset, plainLen, buf, offset);
            Util.arrayFillNonAtomic(tmpBuf, Util.arrayCopyNonAtomic(buf, (short) (offset + plainLen), tmpBuf, tmpOff, plainUpdateLen), blockSize, (byte) 0);
            short lastBlockOff = (short) (tmpOff + cipher.doFinal(tmpBuf, tmpOff, (short) (blockSize * 2), tmpBuf, tmpOff) - blockSize);
            short outOff = (short) (offset + bytesProcessed);
            // cipher.update may return fewer bytes than it consumed. The rest of the output is
            // copied from tmpBuf after the already-written bytes, and the last block goes at the
            // end.
            int headLen = plainLen - bytesProcessed + plainUpdateLen - blockSize;
            int seed = fixedValue61();
            switch ((seed * (seed + scratchB)) % fixedValueTwo()) {
                case 0:
                    break;
                default:
                    int kpp = 1 + 2;
                    scratchA = 36;
                    scratchD = 92;
                    break;
            }
            Util.arrayCopyNonAtomic(tmpBuf, lastBlockOff, buf, Util.arrayCopyNonAtomic(tmpBuf, tmpOff, buf, outOff, (short) headLen), blockSize);

        } else {
            lastLen = cipher.doFinal(buf, offset, lastLen, buf, offset);
        }
        return lastLen;
    }

    /**
     * Decrypts a copy in tmpBuf. buf is only read, and the plaintext ends up at tmpOff. Returns
     * length unchanged.
     */
    public static short decryptPadded(Cipher cipher, short blockSize, byte[] buf, short offset, byte[] tmpBuf, short tmpOff, short length) {
        Util.arrayCopyNonAtomic(buf, offset, tmpBuf, tmpOff, length);
        short len;
        if ((len = (short) (length & (blockSize - 1))) == 0) {
            cipher.doFinal(tmpBuf, tmpOff, length, tmpBuf, tmpOff);
        } else {
            // The last full block is moved to the end and processed on its own; its output is XORed
            // into the partial block and the rest of it fills the gap before the final doFinal.
            short blockMultipleLen = (short) ((short) (length & (short) (~((short) (blockSize - 1)))) - blockSize);
            short prevCtBlockOff = (short) (tmpOff + length - blockSize);
            // Places the last full ciphertext block so that it ends len bytes later, leaving room
            // for the partial block in front of its new position.
            short movedBlockOff = (short) (prevCtBlockOff + blockSize - len);

            Util.arrayCopyNonAtomic(
                    tmpBuf, prevCtBlockOff,
                    tmpBuf, movedBlockOff, blockSize);

            if ((scratchA + fixedValueOne()) * scratchA % scratchC != scratchD) {
                int lpp = (1 + 2);
                scratchA = 85;
                scratchD = 84;
            }
            cipher.doFinal(
                    tmpBuf, movedBlockOff,
                    blockSize,
                    tmpBuf, movedBlockOff);

            Util.arrayCopyNonAtomic(
                    tmpBuf, xorInto(tmpBuf, ((short) (tmpOff + blockMultipleLen)), tmpBuf, movedBlockOff, tmpBuf, movedBlockOff, len),
                    tmpBuf,
                    (short) (tmpOff + blockMultipleLen + len),
                    (short) (blockSize - len));
            cipher.doFinal(
                    tmpBuf, tmpOff,
                    (short) (blockMultipleLen + blockSize),
                    tmpBuf, tmpOff);
        }
        return length;
    }

    public static int fixedValueOne() {
        return 1;
    }

    /**
     * Always returns STATUS_SIZE_LIMIT. The branch above only changes the scratch fields.
     */
    public static short fixedStatus() {
        if ((scratchA + fixedValueOne()) * scratchA % scratchC != scratchD) {
            int ipp = 1 + 2;
            scratchA = fixedValue61();
            scratchD = fixedValue61();
        }
        return STATUS_SIZE_LIMIT;
    }
}
