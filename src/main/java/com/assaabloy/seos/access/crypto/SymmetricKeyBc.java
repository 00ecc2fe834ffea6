/*
 * Wraps a symmetric key and its algorithm and runs every operation through BouncyCastle. Each call
 * builds a fresh engine, so no cipher state carries over between calls. encrypt and decrypt share
 * one CBC routine. cmac feeds deriveNIST_800_108, which builds a new key of the same algorithm,
 * and protect encrypts a list of other keys under this one. The key array is copied in and out, so
 * only destroy changes it.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * A symmetric key on BouncyCastle: CBC with ISO 7816-4 padding, a full-block CMAC and the
 * counter-mode key derivation of NIST SP 800-108 with CMAC as its function.
 */
public class SymmetricKeyBc implements SymmetricKey {

    private final EncryptionAlgorithm algorithm;
    /**
     * The key bytes this instance owns; destroy zeroes this array in place.
     */
    private final byte[] key;

    public SymmetricKeyBc(EncryptionAlgorithm algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = ArrayUtils.copy(key);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] iv, boolean padding) {
        return cbc(true, data, iv, padding);
    }

    @Override
    public byte[] decrypt(byte[] data, byte[] iv, boolean padding) {
        return cbc(false, data, iv, padding);
    }

    @Override
    public byte[] cmac(byte[] data) {
        CMac mac = new CMac(engine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        // The output size comes from the MAC itself, so AES, with its 16-byte block, yields 16
        // bytes and DESede yields 8.
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /**
     * Each block is CMAC(label || counter || context), the counter one byte from {@code counterStart};
     * the label carries the key length itself. Blocks are joined up to the key size.
     */
    @Override
    public SymmetricKey deriveNIST_800_108(byte[] label, int counterStart, byte[] context) {
        FluentOutputStream derived = new FluentOutputStream();
        // The counter is cut to one byte when written. The loop runs until the joined blocks reach
        // keySize; for example, 8-byte blocks and a 24-byte key take counters start, start+1 and
        // start+2.
        for (int counter = counterStart; derived.size() < algorithm.keySize(); counter++) {
            derived.write(cmac(new FluentOutputStream().write(label).write((byte) counter).write(context).toByteArray()));
        }
        // Drops the surplus of the last block when the key size is not a multiple of the CMAC
        // length.
        return new SymmetricKeyBc(algorithm, Arrays.copyOf(derived.toByteArray(), algorithm.keySize()));
    }

    /**
     * The keys one after another, then a block of zeros (the plain layout of
     * SymmetricKeysetObject.encodeInPlain), encrypted with this key under a zero IV.
     */
    @Override
    public byte[] protect(List<SymmetricKey> keysToProtect) {
        FluentOutputStream plain = new FluentOutputStream();
        for (SymmetricKey keyToProtect : keysToProtect) {
            plain.write(keyToProtect.getBytes());
        }
        plain.write(new byte[algorithm.blockSize()]);
        // Padding is off, so the joined keys and the zero block must fill whole cipher blocks,
        // otherwise cbc throws SeosException.
        return encrypt(plain.toByteArray(), new byte[algorithm.blockSize()], false);
    }

    @Override
    public byte[] getBytes() {
        return ArrayUtils.copy(key);
    }

    @Override
    public void destroy() {
        Arrays.fill(key, (byte) 0);
    }

    @Override
    public EncryptionAlgorithm algorithm() {
        return algorithm;
    }

    private BlockCipher engine() {
        // Any algorithm other than AES_128 gets a triple-DES engine.
        return algorithm == EncryptionAlgorithm.AES_128 ? new AESEngine() : new DESedeEngine();
    }

    private byte[] cbc(boolean encrypt, byte[] data, byte[] iv, boolean padding) {
        BlockCipher cbc = new CBCBlockCipher(engine());
        // With padding, the ISO 7816-4 marker 0x80 and zeros are added on encrypt and stripped on
        // decrypt. Without it, the data length must be a multiple of the block size.
        BufferedBlockCipher cipher = padding ? new PaddedBufferedBlockCipher(cbc, new ISO7816d4Padding()) : new BufferedBlockCipher(cbc);
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        // getOutputSize gives an upper bound. The copy below trims the result to the bytes
        // actually produced, which is fewer after padding is stripped.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            length += cipher.doFinal(out, length);
            return Arrays.copyOf(out, length);
        } catch (InvalidCipherTextException | IllegalStateException | org.bouncycastle.crypto.DataLengthException e) {
            throw new SeosException("Cipher failed", e);
        }
    }
}
