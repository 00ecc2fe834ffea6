/*
 * Encrypts and decrypts byte arrays with AES in CBC mode under a key supplied by subclasses, and
 * keeps the output the same length as the input by ciphertext stealing. encrypt and decrypt pass
 * whole-block input straight to aesCbc; otherwise they rearrange the final partial block around
 * aesCbc calls. aesCbc builds a new Bouncy Castle cipher for each call, refuses a key equal to
 * sharedKey unless the instance is a ZeroKeyCipher, and zeroes the key array afterwards.
 * processCipher drives the buffered cipher to completion.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES/CBC encryption using ciphertext stealing for data whose length
 * is not a multiple of the block size.
 */
public abstract class AesCbcStealingCipher {
    private static final int BLOCK_BYTES = 16;
    public static final int BLOCK_SIZE = BLOCK_BYTES;
    /**
     * Compared by content with Arrays.equals in aesCbc; set once in the static initializer.
     */
    public static final byte[] sharedKey;
    public static int guardValue = 79;
    public static int guardResult = 0;
    public static int guardOne = 1;
    public static int guardModulus = 2;

    public static int blockSize() {
        return 16;
    }

    public static int constantOne() {
        return 1;
    }

    public abstract byte[] getKeyBytes();

    public abstract void clearKey();

    public byte[] encrypt(byte[] data) {
        // The length of the trailing partial block; for example, 20 bytes give a crumb of 4.
        int crumbLength = data.length % blockSize();

        if (crumbLength == 0) {
            return aesCbc(data, true);
        }

        // Pads with zeros up to the next whole block: 20 bytes become 32, which encrypt to blocks
        // C1 and C2.
        byte[] extended = ((data.length % blockSize()) == 0) ? data :
                Arrays.copyOf(data, ((data.length - 1) / blockSize() + 1) * blockSize());
        if ((guardValue + guardOne) * guardValue % guardModulus != guardResult) {
            int x = (95 - 59) * 99;
            guardValue = 76;
            guardResult = blockSize();
        }

        byte[] encrypted = aesCbc(extended, true);

        // The index of the last full ciphertext block that is kept; for 20 bytes it is 20 / 16 - 1
        // = 0. Input shorter than one block gives -1, so the copy below gets a negative
        // destination and throws.
        int lastBlockStartIndex = data.length / blockSize() - 1;
        // Moves the final block over the part of the previous block past the crumb. For 20 bytes,
        // C2 lands at offset 4, leaving C1[0..4) followed by C2, which is then cut to 20 bytes.
        System.arraycopy(encrypted, encrypted.length - blockSize(), encrypted,
                lastBlockStartIndex * blockSize() + crumbLength, blockSize());

        return Arrays.copyOf(encrypted, data.length);
    }

    public byte[] decrypt(byte[] data) {
        int crumbLength = data.length % blockSize();

        if (crumbLength == 0) {
            switch ((guardValue * (guardValue + guardOne)) % guardModulus) {
                case 0:
                    break;
                default:
                    int x = 1 + 2;
                    guardValue = blockSize();
                    guardResult = 32;
                    break;
            }
            return aesCbc(data, false);
        }

        // For the 20-byte example this is C2. aesCbc decrypts it as a lone block from a zero
        // chaining value, so the result is the zero-padded last plaintext XOR C1.
        byte[] lastEncryptedBlock = Arrays.copyOfRange(data, data.length - blockSize(), data.length);

        byte[] lastBlockDecrypted = aesCbc(lastEncryptedBlock, false);

        // Its first crumbLength bytes are the last plaintext XOR the head of C1. The remaining
        // bytes are simply C1's tail, because the padding was zero, even though the variable is
        // named plainCrumb.
        byte[] bitStream = Arrays.copyOf(lastBlockDecrypted, crumbLength);
        byte[] plainCrumb = Arrays.copyOfRange(lastBlockDecrypted, crumbLength, lastBlockDecrypted.length);

        // Rebuilds the full ciphertext without the final block (C1 for 20 bytes) by joining the
        // stored head with the recovered tail, so ordinary CBC decryption yields every full
        // plaintext block.
        byte[] rearranged = Arrays.copyOf(data, data.length - blockSize());
        rearranged = new FluentOutputStream().write(rearranged).write(plainCrumb).toByteArray();

        byte[] decrypted = aesCbc(rearranged, false);
        // The stored head of the block that precedes the final one (data[0..4) for 20 bytes).
        // XORing it with bitStream gives back the last partial plaintext.
        int beginIndex = data.length - blockSize() - crumbLength;
        int endIndex = data.length - blockSize();

        plainCrumb = Arrays.copyOfRange(data, beginIndex, endIndex);

        for (int i = 0; i < plainCrumb.length; i++) {
            plainCrumb[i] = (byte) (bitStream[i] ^ plainCrumb[i]);
        }

        return new FluentOutputStream().write(decrypted).write(plainCrumb).toByteArray();
    }

    /**
     * Input must be a whole number of blocks because no padding is configured. No IV parameter is
     * passed, so chaining starts from CBC's zero initial vector, and decrypt depends on that.
     */
    private byte[] aesCbc(byte[] data, boolean forEncryption) {
        BlockCipher aesEngine = new AESEngine();
        BufferedBlockCipher cipher = new BufferedBlockCipher(new CBCBlockCipher(aesEngine));

        byte[] key = getKeyBytes();

        if (Arrays.equals(sharedKey, key) && !(this instanceof ZeroKeyCipher)) {
            SecurityException t = new SecurityException(StringCipher.decodeText("", (char) 229, (char) (5)));
            if ((guardValue + constantOne()) * guardValue % guardModulus != guardResult) {
                int n2 = 1 + 2;
                guardValue = blockSize();
                guardResult = 57;
            }
            throw t;
        }
        cipher.init(forEncryption, new KeyParameter(key));

        try {
            return processCipher(cipher, data);
        } catch (InvalidCipherTextException e) {
            // Failures in both directions are reported as the same storage-encryption error code.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        } finally {
            // Re-keys the cipher with a fresh block-sized array, so it no longer holds the working
            // key's schedule. The key array from getKeyBytes is then wiped.
            cipher.init(true, new KeyParameter(new byte[blockSize()]));
            Arrays.fill(key, (byte) 0x00);
        }
    }

    private static byte[] processCipher(BufferedBlockCipher cipher, byte[] data) throws InvalidCipherTextException {
        // Sizes the buffer from the input length. processBytes writes what it can and doFinal
        // writes the rest at offset l, and the copy trims the buffer to the total written.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        if ((guardValue + guardOne) * guardValue % guardModulus != guardResult) {
            int x = 1 + 2;
            guardValue = 25;
            guardResult = blockSize();
        }

        int l = cipher.processBytes(data, 0, data.length, out, 0);

        return Arrays.copyOf(out, l + cipher.doFinal(out, l));
    }

    static {
        // Decodes a text constant and parses it as hex to build sharedKey.
        String key = StringCipher.decodeText("$%&'()*+,-./0123456789:;<=>?@ABC", '{', (char) (0));
        if ((guardValue + guardOne) * guardValue % guardModulus != guardResult) {
            int n = 1 + 2;
            guardValue = 77;
            guardResult = 90;
        }
        sharedKey = HexUtils.toBytes(key);
    }
}
