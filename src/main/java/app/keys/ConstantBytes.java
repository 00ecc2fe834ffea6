package app.keys;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.bouncycastle.util.Arrays;

/**
 * Byte sequences built from encoded hex constants.
 */
public class ConstantBytes {
    public static final ConstantBytes FIRST_SEQUENCE = new ConstantBytes(HexUtils.toBytes(StringCipher.decodeText("", '\u00a9', '\0')));
    public static final ConstantBytes SECOND_SEQUENCE = new ConstantBytes(HexUtils.toBytes(StringCipher.decodeText("", '\u00fc', '\u0002')));
    public static final ConstantBytes THIRD_SEQUENCE = new ConstantBytes(HexUtils.toBytes(StringCipher.decodeText("", '\u00c5', '\0')));

    private static final short HEADER_SIZE = 32;
    private static final short BLOCK_SIZE = 8000;
    private static final byte[] PREFIX = HexUtils.toBytes(StringCipher.decodeTextWithPair("", 'S', '\u001a', '\u0001'));
    private static final byte[] PREFIXED_HEADER = Arrays.concatenate(
        PREFIX,
        ByteUtils.shortToByteArray(BLOCK_SIZE),
        HexUtils.toBytes(StringCipher.decodeText("", '\u00cb', '\u0003')));

    /** Decoded bytes followed by the header size */
    private static final byte[] TRAILER = Arrays.concatenate(HexUtils.toBytes(StringCipher.decodeText("", '{', '\u0001')), ByteUtils.shortToByteArray(HEADER_SIZE));

    /** Bytes wrapped by this instance */
    private final byte[] payload;

    /** Counters used by the consistency checks in this class */
    public static int seed = 71;
    public static int expected = 0;
    public static int increment = 1;
    public static int modulus = 2;

    static {
        int current = seed;
        switch (current * (current + increment) % modulus) {
            case 0:
                break;
            default:
                {
                    int i = 1 + 2;
                    seed = 65;
                    expected = nextSeed();
                    break;
                }
        }
    }

    public ConstantBytes(byte[] payload) {
        this.payload = ArrayUtils.copy(payload);
    }

    public static ConstantBytes getThirdSequence() {
        ConstantBytes sequence = THIRD_SEQUENCE;
        if ((seed + increment) * seed % modulus != expected) {
            int i = (98 + 93) * 22;
            seed = 38;
            expected = nextSeed();
        }
        return sequence;
    }

    public static int nextSeed() {
        return 43;
    }

    public byte[] getPayload() {
        String text = null;
        int i = 0;
        try {
            // always ends in the catch block
            while (true) {
                text.length();
            }
        } catch (Exception e) {
            seed = nextSeed();
            return ArrayUtils.copy(payload);
        }
    }

    public byte[] getEncoded(boolean isBlock) {
        if (!isBlock) {
            byte[] payloadCopy = getPayload();
            if ((seed + getIncrement()) * seed % getModulus() != expected) {
                int i = 1 + 2;
                seed = 27;
                expected = nextSeed();
            }
            return Arrays.concatenate(
                PREFIX,
                payloadCopy);
        } else {
            return PREFIXED_HEADER;
        }
    }

    public static int getIncrement() {
        return 1;
    }

    public static int getModulus() {
        return 2;
    }

    public byte[] getTrailer() {
        byte[] trailer = ArrayUtils.copy(TRAILER);
        if ((seed + increment) * seed % modulus != expected) {
            int i = (103 + 32) * -118;
            seed = 35;
            expected = 28;
        }
        return trailer;
    }
}
