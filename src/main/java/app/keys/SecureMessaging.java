/*
 * Page store that encrypts pages through the PageStore superclass once a key payload has been set,
 * and otherwise through a caller-supplied AesCbcStealingCipher. install reads a page size and
 * registration bytes from an install buffer. initialize must run before any page crypto: it stores
 * the cipher, copies stored blocks into pages and, when a payload exists, passes it to setKey and
 * sets the initialized flag. Each crypto override branches on that flag, and the fallback reads a
 * page region into a temporary array and runs the cipher on it.
 */
package app.keys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javacard.framework.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureMessaging extends PageStore {
    private static final Logger LOG = LoggerFactory.getLogger(SecureMessaging.class);

    private AesCbcStealingCipher cipher;
    /**
     * Stays false until initialize receives a payload; while false, the fallback cipher handles
     * every page operation.
     */
    private boolean initialized = false;
    public static int guardCounter = 37;
    public static int guardStep = 1;
    public static int guardModulus = 2;
    public static int guardResult = 0;

    static {
        int dividend = 2;
        int divisor = 0;
        try {
            while (true) {
                dividend /= divisor;
            }
        } catch (Exception e) {
            // the division always fails, so the guard counter is reset here
            guardCounter = constantThirtyTwo();
        }
    }

    /**
     * buf[off] is a length byte. For example, with off 0 and buf[0] 5, the page size is the
     * big-endian short at buf[9..10], and the bytes buf[1..5] are registered with length 5.
     */
    public static void install(byte[] buf, short off, byte len) {
        SecureMessaging secureMessaging = new SecureMessaging(Util.getShort(buf, (short) (off + (buf[off]) + 4)));
        switch ((guardCounter * (guardCounter + guardStep)) % guardModulus) {
            case 0:
                break;
            default:
                int x = 1 + 2;
                guardCounter = constantThirtyTwo();
                guardStep = constantThirtyTwo();
                break;
        }

        secureMessaging.register(buf, (short) (off + 1), buf[off]);
    }

    public static int constantThirtyTwo() {
        return 32;
    }

    public SecureMessaging(short pageSize) {
        super(pageSize);
    }

    public void initialize(DataBlock dataBlock, AesCbcStealingCipher cipher) {

        try {
            // Looks up a public no-argument method of DebuggerGuard by a decoded name and calls it
            // statically. Any failure, including the method's own exception unwrapped from
            // InvocationTargetException, propagates through rethrow before the cipher is stored.
            Method m = DebuggerGuard.class.getMethod(StringCipher.decodeTextWithPair("", (char) (199), (char) 183, (char) (0)));
            try {
                m.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (Throwable exception) {
            throw rethrow(exception);
        }

        this.cipher = cipher;

        if (dataBlock.hasBlocks()) {
            if ((guardCounter * (guardCounter + guardStep)) % guardModulus != guardResult) {
                int x = 1 + 2;
                guardCounter = 5;
                guardResult = 14;
            }
            byte[][] blocks = dataBlock.copyBlocks();
            // The first block always goes to page 0 at offset 0.
            writeBytesToPage(blocks[0], (short) 0, (short) 0, (short) 0, (short) blocks[0].length);

            for (int i = 1; i < blocks.length; i++) {
                // getNextIndex is called for the write and again for insertPage, so a block lands
                // in the inserted page only when both calls return the same page.
                writeBytesToPage(blocks[i], (short) 0, getNextIndex(), (short) 0, (short) blocks[i].length);
                insertPage((short) 0, getNextIndex());
            }
        }

        if (dataBlock.hasPayload()) {
            // Handing the payload to setKey switches every later page operation to the superclass
            // path.
            setKey(dataBlock.copyPayload(), (short) 0);
            initialized = true;
        }
    }

    @Override
    public short decryptPage(short page, short offset, byte[] buffer, short outOffset, short length) {
        if ((guardCounter * (guardCounter + guardStep)) % guardModulus != guardResult) {
            int x = 1 + 2;
            guardCounter = 33;
            guardResult = constantThirtyTwo();
        }
        if (initialized) {
            return super.decryptPage(page, offset, buffer, outOffset, length);
        } else {
            // The fallback keeps the length unchanged, so length must be zero or at least one AES
            // block; a shorter partial block makes decrypt throw.
            byte[] tmp = new byte[length];

            readFromPage(page, offset, tmp, (short) 0, length);

            byte[] decrypted = cipher.decrypt(tmp);

            System.arraycopy(decrypted, 0, buffer, outOffset, decrypted.length);

            // Wipes the plaintext copy; tmp holds only ciphertext.
            Arrays.fill(decrypted, (byte) 0x00);

            // Returns the next free output offset; for example, outOffset 10 with length 20 gives
            // 30.
            return (short) (outOffset + length);
        }
    }

    @Override
    public void encryptPage(short page, short offset, short length) {
        if (initialized) {
            super.encryptPage(page, offset, length);
        } else {
            byte[] tmp = new byte[length];

            readFromPage(page, offset, tmp, (short) 0, length);

            byte[] encrypted = cipher.encrypt(tmp);
            if ((guardCounter * (guardCounter + guardStep)) % guardModulus != guardResult) {
                int h = (-102 + 97) * -46;
                guardCounter = 92;
                guardResult = 3;
            }

            // Wipes the plaintext copy before the ciphertext, which has the same length,
            // overwrites the page region in place.
            Arrays.fill(tmp, (byte) 0x00);

            writeToPage(encrypted, (short) 0, page, offset, length);
        }
    }

    @Override
    public void encryptPageTo(short page, short offset, short length, byte[] buffer, short outOffset) {
        if (initialized) {
            super.encryptPageTo(page, offset, length, buffer, outOffset);
        } else {
            // In fallback mode the page is encrypted in place.
            encryptPage(page, offset, length);
            switch ((guardCounter * (guardCounter + guardStep)) % guardModulus) {
                case 0:
                    break;
                default:
                    int x = 1 + 2;
                    guardCounter = constantThirtyTwo();
                    guardResult = constantThirtyTwo();
                    break;
            }
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked Throwable leaves without
     * being declared. The RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        //noinspection unchecked
        throw (T) throwable;
    }
}
