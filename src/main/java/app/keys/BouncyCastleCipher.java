/*
 * Adapts the Java Card Cipher API to BouncyCastle buffered block ciphers. On each init, the
 * algorithm fixed at construction picks CBC or ECB around the key's block cipher, plus a padding;
 * init then keys that fresh engine, with an IV in the five-argument form. update passes bytes
 * through the engine, and doFinal also flushes the held-back tail and padding; both require a
 * prior successful init.
 */
package app.keys;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;

import javacardx.crypto.Cipher;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class BouncyCastleCipher extends Cipher {

    /**
     * Replaced with a new instance on every init, so no buffered bytes carry over from an earlier
     * operation.
     */
    public BufferedBlockCipher engine;
    /**
     * Set only after engine.init returns, and checked by update and doFinal.
     */
    public boolean initialized;
    public byte algorithm;

    public BouncyCastleCipher(byte algorithm) {
        this.algorithm = algorithm;
    }


    @Override
    public void init(Key theKey, byte theMode) throws CryptoException {
        setupEngine(theKey);
        engine.init(theMode == MODE_ENCRYPT, ((BouncyCastleKey) theKey).getParameters());
        initialized = true;
    }

    @Override
    public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen) throws CryptoException {
        // DES CBC modes need exactly one 8-byte block as IV and DES ECB modes reject this overload
        // outright; other algorithms, AES included, skip the length check, which runs before the
        // key is validated.
        switch (algorithm) {
            case ALG_DES_CBC_NOPAD:
            case ALG_DES_CBC_ISO9797_M1:
            case ALG_DES_CBC_ISO9797_M2:
            case ALG_DES_CBC_PKCS5:
                if (bLen != 8) {
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                }
                break;
            case ALG_DES_ECB_NOPAD:
            case ALG_DES_ECB_ISO9797_M1:
            case ALG_DES_ECB_ISO9797_M2:
            case ALG_DES_ECB_PKCS5:
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                break;
        }
        setupEngine(theKey);
        // The IV is copied into a transient array cleared on card reset, so later writes to bArray
        // cannot change it.
        byte[] iv = JCSystem.makeTransientByteArray(bLen, JCSystem.CLEAR_ON_RESET);
        Util.arrayCopyNonAtomic(bArray, bOff, iv, (short) 0, bLen);
        engine.init(theMode == MODE_ENCRYPT, new ParametersWithIV(((BouncyCastleKey) theKey).getParameters(), iv));
        initialized = true;
    }

    @Override
    public byte getAlgorithm() {
        return algorithm;
    }

    @Override
    public short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) throws CryptoException {
        if (!initialized) {
            CryptoException.throwIt(CryptoException.INVALID_INIT);
        }
        short retLength = 0;
        // processBytes may return fewer bytes than inLength because the engine keeps a partial
        // block, and padded decryption also keeps the last full block until doFinal.
        if (engine instanceof PaddedBufferedBlockCipher) {
            retLength = (short) ((PaddedBufferedBlockCipher) engine).processBytes(inBuff, inOffset, inLength, outBuff, outOffset);
        } else if (engine instanceof BufferedBlockCipher) {
            retLength = (short) engine.processBytes(inBuff, inOffset, inLength, outBuff, outOffset);
        }
        try {
            // Example with DES PKCS5 encrypting 20 bytes: processBytes emits 16, doFinal pads the
            // remaining 4 with 4 bytes and emits 8, so 24 is returned.
            retLength += (short) engine.doFinal(outBuff, outOffset + retLength);
        } catch (Exception e) {
            // Final-step failures, such as NOPAD input that is not whole blocks or corrupt padding
            // on decryption, surface as ILLEGAL_USE.
            CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        }
        return retLength;
    }

    @Override
    public short update(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) throws CryptoException {
        if (!initialized) {
            CryptoException.throwIt(CryptoException.INVALID_INIT);
        }
        short retLength = 0;
        if (engine instanceof PaddedBufferedBlockCipher) {
            retLength = (short) ((PaddedBufferedBlockCipher) engine).processBytes(inBuff, inOffset, inLength, outBuff, outOffset);
        } else if (engine instanceof BufferedBlockCipher) {
            retLength = (short) engine.processBytes(inBuff, inOffset, inLength, outBuff, outOffset);
        }

        // Bytes held back here come out in a later update or doFinal.
        return retLength;
    }

    /**
     * Rejects a null or uninitialized key with UNINITIALIZED_KEY and a key that is not a
     * BouncyCastleKey with ILLEGAL_VALUE.
     */
    private void setupEngine(Key theKey) {
        if (theKey == null) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }
        if (!theKey.isInitialized()) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }
        if (!(theKey instanceof BouncyCastleKey)) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        BouncyCastleKey bcKey = (BouncyCastleKey) theKey;
        switch (algorithm) {
            case ALG_AES_BLOCK_128_CBC_NOPAD:
            case ALG_DES_CBC_NOPAD:
                engine = new BufferedBlockCipher(new CBCBlockCipher(bcKey.getBlockCipher()));
                break;
            // PKCS5 maps to PKCS7 padding, ISO 9797 method 2 to ISO 7816-4 padding (0x80 then
            // zeros), and method 1 to zero-byte padding.
            case ALG_DES_CBC_PKCS5:
                engine = new PaddedBufferedBlockCipher(new CBCBlockCipher(bcKey.getBlockCipher()), new PKCS7Padding());
                break;
            case ALG_DES_CBC_ISO9797_M2:
                engine = new PaddedBufferedBlockCipher(new CBCBlockCipher(bcKey.getBlockCipher()), new ISO7816d4Padding());
                break;
            case ALG_DES_CBC_ISO9797_M1:
                engine = new PaddedBufferedBlockCipher(new CBCBlockCipher(bcKey.getBlockCipher()), new ZeroBytePadding());
                break;

            case ALG_AES_BLOCK_128_ECB_NOPAD:
            case ALG_DES_ECB_NOPAD:
                engine = new BufferedBlockCipher(bcKey.getBlockCipher());
                break;
            case ALG_DES_ECB_PKCS5:
                engine = new PaddedBufferedBlockCipher(bcKey.getBlockCipher(), new PKCS7Padding());
                break;
            case ALG_DES_ECB_ISO9797_M2:
                engine = new PaddedBufferedBlockCipher(bcKey.getBlockCipher(), new ISO7816d4Padding());
                break;
            case ALG_DES_ECB_ISO9797_M1:
                engine = new PaddedBufferedBlockCipher(bcKey.getBlockCipher(), new ZeroBytePadding());
                break;

            // Other algorithms, padded AES among them, fail here before any engine init.
            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
                break;
        }
    }

}
