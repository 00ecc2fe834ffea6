/*
 * Models one message fragment as a header byte followed by body bytes. The top three bits of the
 * header hold the fragment type and the low five bits hold a counter. toBytes builds this wire
 * form. FragmentType.fromHeaderByte reads the type back from a received header. Instances are
 * compared as values, by type, counter and body contents.
 */
package app.keys;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

public class ProfileFragment {

    public static enum FragmentType {
        INITIAL((byte) 0x80),

        INTERMEDIATE((byte) 0x00),

        FINAL((byte) 0x40),

        STAND_ALONE((byte) 0xC0),

        EXTENSION((byte) 0xE0);

        public static FragmentType fromName(String name) {
            return valueOf(FragmentType.class, name);
        }

        private static final byte EXTENSION_MASK = (byte) 0xE0;

        private final byte code;

        private FragmentType(byte code) {
            this.code = code;
        }

        /**
         * Masks away the counter bits and matches the three bits that remain. For example, 0x83 &
         * 0xE0 = 0x80, which gives INITIAL. The patterns 0x20, 0x60 and 0xA0 have no constant and
         * throw EnumConstantNotPresentException.
         */
        public static FragmentType fromHeaderByte(byte b) {
            for (FragmentType type : FragmentType.values()) {
                if (type.code == (b & EXTENSION_MASK)) {
                    return type;
                }
            }
            throw new EnumConstantNotPresentException(FragmentType.class, HexUtils.toHex((byte) (b & EXTENSION_MASK)));
        }

        public static byte toByte(FragmentType type) {
            return type.code;
        }
    }

    public static final int DEFAULT_COUNTER = 1;

    public static final int SECOND_COUNTER = DEFAULT_COUNTER + 1;

    public static final int DEFAULT_VERSION = 1;

    public static final int MAX_COUNTER = 0x1F;


    public static final int FLAG_EXTENSION = 1;


    private final FragmentType type;

    private final int counter;

    private final byte[] body;


    public ProfileFragment(FragmentType type, int counter, byte... body) {
        // The counter shares the header byte with the three type bits, so it may be at most 0x1F
        // (31).
        if (counter > MAX_COUNTER) {
            throw new IllegalArgumentException("Counter value must fit into five bits");
        }
        this.type = type;
        this.counter = counter;
        // The array is stored as passed, not copied, so a later change by the caller to that array
        // shows up in toBytes and equals.
        this.body = body;
    }


    public boolean isExtension() {
        // Both conditions must hold: an EXTENSION fragment whose counter is anything other than 1
        // does not count.
        return type == FragmentType.EXTENSION && counter == FLAG_EXTENSION;
    }

    public byte[] toBytes() {
        final byte[] fragment = new byte[body.length + 1];

        // ORs the type code with the counter. For example, FINAL (0x40) with counter 3 gives
        // header 0x43, and the body follows from index 1.
        fragment[0] = (byte) (FragmentType.toByte(type) | (counter & 0x0ff));
        System.arraycopy(body, 0, fragment, 1, body.length);

        return fragment;
    }

    public FragmentType getType() {
        return type;
    }

    public int getCounter() {
        return counter;
    }

    public byte[] getBody() {
        // Returns a copy, so changes made by a caller do not reach this fragment.
        return ArrayUtils.copy(body);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ProfileFragment)) {
            return false;
        }

        ProfileFragment that = (ProfileFragment) o;

        // Compares the bodies element by element, so two fragments with separate but equal arrays
        // are equal.
        return this.counter == that.counter &&
                Arrays.equals(this.body, that.body) &&
                this.type == that.type;

    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + counter;
        result = 31 * result + (body != null ? Arrays.hashCode(body) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SeosLockProfileFragment{" +
                "type=" + type +
                ", counter=" + counter +
                ", body=" + HexUtils.toHex(body) +
                '}';
    }
}
