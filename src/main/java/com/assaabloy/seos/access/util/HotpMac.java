package com.assaabloy.seos.access.util;

import java.nio.ByteBuffer;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Calculates HMac.
 * <p>
 * HMAC = HOTP = H(K, _counter) where K represents a shared secret key, counter represents moving factor,
 * and H is hashing function.
 */
public class HotpMac {

    /**
     * The counter is hashed as an 8-byte big-endian long, and SHA-1 output is 20 bytes.
     */
    private static final int LONG_BYTE_ARRAY_LENGTH = 8;
    private static final int HMAC_LENGTH = 20;
    private final HMac hMac;
    private long counter;

    public HotpMac(final byte[] sharedSecret, final long counterStartValue) {
        counter = counterStartValue;
        hMac = new HMac(new SHA1Digest());
        hMac.init(new KeyParameter(sharedSecret));
    }

    public byte[] calculateNextHmac() {
        final byte[] result = new byte[HMAC_LENGTH];
        // Reset before each message so no earlier input carries over; the key set in the
        // constructor stays.
        hMac.reset();
        hMac.update(ByteBuffer.allocate(LONG_BYTE_ARRAY_LENGTH).putLong(counter).array(), 0, LONG_BYTE_ARRAY_LENGTH);
        hMac.doFinal(result, 0);
        // The counter advances only after a MAC is produced, so the first call uses
        // counterStartValue.
        counter++;
        return result;
    }
}
