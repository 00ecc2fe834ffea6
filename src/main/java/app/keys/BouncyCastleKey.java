/*
 * Holds AES key bytes under the Java Card AESKey contract and exposes them as a Bouncy Castle
 * KeyParameter, with a new AESEngine on each call. setKey copies the bytes in, and clearKey zeroes
 * them.
 */
package app.keys;

import javacard.security.AESKey;
import javacard.security.CryptoException;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A card AES key for BouncyCastleCipher: its bytes as Bouncy Castle parameters, with the AES
 * engine.
 */
public class BouncyCastleKey extends AbstractKey implements AESKey {

    private byte[] keyBytes;

    public BouncyCastleKey(byte type, short size) {
        this.type = type;
        this.size = size;
    }

    @Override
    public void setKey(byte[] keyData, short keyOffset) {
        // size is in bits, so a 128-bit key copies 16 bytes starting at keyOffset.
        byte[] bytes = new byte[size / 8];
        System.arraycopy(keyData, keyOffset, bytes, 0, bytes.length);
        keyBytes = bytes;
    }

    @Override
    public byte getKey(byte[] keyData, short keyOffset) {
        if (keyBytes == null) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }
        System.arraycopy(keyBytes, 0, keyData, keyOffset, keyBytes.length);
        // Returns the byte count as a byte: 16 for a 128-bit key.
        return (byte) keyBytes.length;
    }

    @Override
    public boolean isInitialized() {
        return keyBytes != null;
    }

    @Override
    public void clearKey() {
        if (keyBytes != null) {
            // Overwrites the array before dropping the reference, so the old key bytes don't stay
            // in it.
            Arrays.fill(keyBytes, (byte) 0);
            keyBytes = null;
        }
    }

    public CipherParameters getParameters() {
        return new KeyParameter(keyBytes);
    }

    public BlockCipher getBlockCipher() {
        return new AESEngine();
    }
}
