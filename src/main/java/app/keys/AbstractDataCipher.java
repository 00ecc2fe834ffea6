/*
 * Declares the encryption contract for stored card state and builds a length-prefixed packing of
 * several byte arrays into one encrypted value on top of it. encryptParts and decryptParts work as
 * a pair: the framing written by one is what the other reads back.
 */
package app.keys;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encrypts the card's stored state: with a key of the Android key store (API 23 on) or with the
 * key derived from the device (SessionCipher).
 */
public abstract class AbstractDataCipher {

    public abstract EncryptedPayload encrypt(byte[] plaintext, String keyAlias);

    public abstract byte[] decrypt(EncryptedPayload payload);

    public abstract void deleteAllKeys();

    /**
     * Makes a fresh key for the alias and returns the alias it is kept under.
     */
    public abstract String prepareKeyAlias(String keyAlias);

    public abstract boolean isFallbackAllowed();

    /**
     * Encrypts the parts as one value, each part after its length.
     */
    public EncryptedPayload encryptParts(byte[][] parts, String keyAlias) {
        // Each part costs a four-byte big-endian length plus its bytes, so parts of 3 and 5 bytes
        // need 4+3+4+5 = 16 bytes.
        int size = 0;
        for (byte[] part : parts) {
            size += 4 + part.length;
        }
        ByteBuffer joined = ByteBuffer.allocate(size);
        for (byte[] part : parts) {
            joined.putInt(part.length).put(part);
        }
        return encrypt(joined.array(), keyAlias);
    }

    public byte[][] decryptParts(EncryptedPayload payload) {
        ByteBuffer joined = ByteBuffer.wrap(decrypt(payload));
        List<byte[]> parts = new ArrayList<>();
        while (joined.hasRemaining()) {
            // Reads the length prefix, then exactly that many bytes. A prefix larger than what
            // remains throws BufferUnderflowException, and an empty plaintext yields an empty
            // array.
            byte[] part = new byte[joined.getInt()];
            joined.get(part);
            parts.add(part);
        }
        return parts.toArray(new byte[0][]);
    }
}
