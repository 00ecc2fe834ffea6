/*
 * Maps each hash algorithm to the one-byte id the card uses, and maps an id back by a linear
 * search of the values.
 */
package com.assaabloy.seos.access.crypto;

/**
 * Hash algorithms of the card. The SHA-256 id is the one the AKE suite constant "0909" carries
 * after AES-128's 0x09; the SHA-1 id is chosen.
 */
public enum HashAlgorithm {
    SHA_1((byte) 0x06),
    SHA_256((byte) 0x09);

    private final byte id;

    HashAlgorithm(byte id) {
        this.id = id;
    }

    public final byte algorithmId() {
        return id;
    }

    /**
     * @throws IllegalArgumentException for an id not listed
     */
    public static HashAlgorithm fromId(byte id) {
        for (HashAlgorithm algorithm : values()) {
            if (algorithm.id == id) {
                return algorithm;
            }
        }
        // Reached for any byte not listed, e.g. 0x07. The id prints as a signed decimal, so 0x86
        // would show as -122.
        throw new IllegalArgumentException("No hash algorithm with id " + id);
    }
}
