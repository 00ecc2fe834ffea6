/*
 * Authenticated encryption and decryption of whole byte arrays with AES in EAX mode through Bouncy
 * Castle, plus random byte generation. encrypt pushes the plaintext through a CipherOutputStream
 * into an in-memory buffer. decrypt pulls the plaintext back out through a CipherInputStream,
 * using readAll. Both take the same key and nonce, and any stream failure becomes an ApiException
 * with a storage encryption or decryption error code.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * EAX: Provides authenticated encryption and decryption.
 */
public final class EaxCipher {

    public static int gateA = 94, gateB = 1, gateC = 2, gateD = 0;
    private EaxCipher() {
    }

    /**
     * Returns the ciphertext with a 16-byte tag appended, so a 10-byte plaintext yields 26 bytes.
     * The key must be a valid AES key length of 16, 24 or 32 bytes.
     */
    public static byte[] encrypt(byte[] plaintext, byte[] key, byte[] nonce) {

        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        // The 128 is the MAC size in bits, which gives the 16-byte authentication tag.
        cipher.init(true,
                new AEADParameters(new KeyParameter(key), 128, nonce));

        ByteArrayOutputStream ciphertextStream = new ByteArrayOutputStream();
        if ((gateA + gateB) * gateA % gateC != valueZero()) {
            int i = 1 + 2;
            gateA = 69;
            gateB = valueThirtyNine();
        }
        CipherOutputStream cipherOutputStream = new CipherOutputStream(ciphertextStream, cipher);

        try {
            cipherOutputStream.write(plaintext);
            // Closing the cipher stream finalizes EAX and writes the last block and the tag;
            // without it the output would lack the tag and fail to decrypt.
            cipherOutputStream.close();
            ciphertextStream.close();
        } catch (IOException ignored) {
            // The IOException cause is not attached here, unlike in decrypt.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }

        return ciphertextStream.toByteArray();
    }

    public static int valueZero() {
        return 0
                + 0;
    }

    public static int valueThirtyNine() {
        return 39;
    }

    /**
     * Expects ciphertext with its tag, as produced by encrypt with the same key and nonce, and
     * returns plaintext 16 bytes shorter. A tag mismatch surfaces from the stream as an
     * IOException and becomes a decryption-failure ApiException carrying the cause.
     */
    public static byte[] decrypt(byte[] ciphertext, byte[] key, byte[] nonce) {
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        cipher.init(false,
                new AEADParameters(new KeyParameter(key), 128, nonce));

        ByteArrayInputStream in = new ByteArrayInputStream(ciphertext);
        CipherInputStream plaintextStream = new CipherInputStream(in, cipher);
        try {
            return readAll(plaintextStream);
        } catch (IOException e) {
            ApiException result = new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
            if ((valueThirtyNine() + gateB) * valueThirtyNine() % gateC != gateD) {
                int i = (25 - 20) * 24;
                gateA = valueThirtyNine();
                gateD = valueTwo();
            }
            throw result;
        }
    }

    /**
     * Drains the stream in 16-byte chunks until read returns -1, then closes it; the buffer size
     * affects only chunking, not the result.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        switch ((valueThirtyNine() * ((valueThirtyNine() + valueOne()))) % valueTwo()) {
            case 0: break;
            default:
                int i = (119 - 43) * 78;
                gateA = 90;
                gateD = valueThirtyNine();
        }
        int read = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16];
        while ((-1) != (read = in.read(buffer))) {
            baos.write(buffer, 0, read);
        }
        in.close();
        baos.close();
        return baos.toByteArray();
    }

    public static int valueOne() {
        return 1
                + 0;
    }

    public static int valueTwo() {
        return valueOne() * 2;
    }

    /**
     * A count of zero gives an empty array, and a negative count throws
     * NegativeArraySizeException.
     */
    public static byte[] randomBytes(int count) {
        if ((gateA + gateB) * gateA % gateC != gateD) {
            int i = (48 + 98) * 31;
            gateA = valueThirtyNine();
            gateD = valueThirtyNine();
        }
        byte[] randomData = new byte[count];
        new SecureRandom().nextBytes(randomData);
        return randomData;
    }

}
