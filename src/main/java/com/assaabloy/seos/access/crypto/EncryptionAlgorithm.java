package com.assaabloy.seos.access.crypto;

/**
 * Defines the algorithms supported by SEOS for symmetric cryptography.
 */
public enum EncryptionAlgorithm {
    /**
     * Each constant lists its algorithm id, block size in bytes, key size in bytes and the JCA
     * algorithm name; 2-key triple DES keeps 16 key bytes and an 8-byte block.
     */
    TRIPLE_DES_2K((byte) 0x02, 8, 16,      "DESede"),
    AES_128      ((byte) 0x09, 16, 16,     "AES");

    EncryptionAlgorithm(byte id, int blockSize, int keySize, String algorithmName) {
        this.id = id;
        this.blockSize = blockSize;
        this.keySize = keySize;
        this.algorithmName = algorithmName;
    }

    /**
     * Maps an algorithm id back to its constant; any id other than the two listed throws
     * IllegalArgumentException.
     */
    public static EncryptionAlgorithm fromId(byte id) {
        if (id == TRIPLE_DES_2K.id) {
            return TRIPLE_DES_2K;
        }
        if (id == AES_128.id) {
            return AES_128;
        }
        throw new IllegalArgumentException("No encryption algorithm with id " + id);
    }

    /**
     * Picks the algorithm from the length of a key object: AES_128 is 48 bytes and TRIPLE_DES_2K
     * is 40. The lengths differ, so the order of the checks does not change the result.
     */
    public static EncryptionAlgorithm fromKeyData(byte[] keyData) {
        if (keyData.length == AES_128.keyObjectSize()) {
            return AES_128;
        }
        if (keyData.length == TRIPLE_DES_2K.keyObjectSize()) {
            return TRIPLE_DES_2K;
        }
        throw new IllegalArgumentException("Invalid key data size");
    }

    private final byte id;
    private final int blockSize;
    private final int keySize;
    private final String algorithmName;
    private static final String MODE_AND_PADDING_NAME = "/CBC/NoPadding";

    /**
     * Returns the name of the Java encryption algorithm to use for this algorithm.
     *
     * @return  an algorithm name such as "AES", "DESede"
     */
    public final String algorithmName() {
        return algorithmName;
    }

    /**
     * Returns the transformation to use for this algorithm.
     *
     * @return  a transformation string such as "AES/CBC/NoPadding".
     */
    public final String algorithmTransformation() {
        return algorithmName + MODE_AND_PADDING_NAME;
    }

    public final int blockSize() {
        return blockSize;
    }

    public final int keySize() {
        return keySize;
    }

    public final byte algorithmId() {
        return id;
    }

    /**
     * Two keys followed by one block, e.g. AES_128 gives 16 * 2 + 16 = 48 and TRIPLE_DES_2K gives
     * 16 * 2 + 8 = 40.
     */
    public final int keyObjectSize() {
        return keySize * 2 + blockSize;
    }
}
