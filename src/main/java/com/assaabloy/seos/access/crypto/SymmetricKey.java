/*
 * Contract for a symmetric key: cipher operations, CMAC, derivation of a child key, protection of
 * other keys, raw byte access and destruction.
 */
package com.assaabloy.seos.access.crypto;

import java.util.List;

public interface SymmetricKey {
    byte[] encrypt(byte[] data, byte[] iv, boolean padding);

    byte[] decrypt(byte[] data, byte[] iv, boolean padding);

    byte[] cmac(byte[] data);

    SymmetricKey deriveNIST_800_108(byte[] label, int counterStart, byte[] context);

    byte[] protect(List<SymmetricKey> keysToProtect);

    byte[] getBytes();

    void destroy();

    EncryptionAlgorithm algorithm();
}
