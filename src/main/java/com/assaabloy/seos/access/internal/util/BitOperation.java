package com.assaabloy.seos.access.internal.util;

/**
 * Bit manipulating operations
 */
public final class BitOperation {

    /**
     * Static helpers only; the private constructor stops instantiation.
     */
    private BitOperation() {
    }

    /**
     * Sets bit on given position
     *
     * @param byteAsInt    input byte as an int
     * @param bitPosition  bit positon - bits are numbered from the least significant bit
     * @param shouldSetBit condition to set the bit
     * @return input byte where bit is set or not depending on condition
     */
    public static int setBit(final int byteAsInt, final int bitPosition, boolean shouldSetBit) {
        // Maps true to 1 and false to 0, so the int overload either sets or clears the bit.
        return setBit(byteAsInt, bitPosition, booleanToBit(shouldSetBit));
    }

    /**
     * Sets bit on given position
     *
     * @param originalByte input byte
     * @param bitPosition  bit positon - bits are numbered from the least significant bit
     * @param shouldSetBit condition to set the bit
     * @return input byte where bit is set or not depending on condition
     */
    public static byte setBit(final byte originalByte, final int bitPosition, boolean shouldSetBit) {
        // The byte widens to int before the bit is changed and the cast truncates back to the low
        // 8 bits, so sign extension of a negative input has no effect on the result.
        return (byte) setBit(originalByte, bitPosition, booleanToBit(shouldSetBit));
    }

    /**
     * Sets or unsets bit on given position depending on requested value
     *
     * @param byteAsInt   input byte as an int
     * @param bitPosition bit positon - bits are numbered from the least significant bit
     * @param valueToSet  value to set
     * @return input byte where bit is set or not depending on condition
     */
    public static int setBit(final int byteAsInt, final int bitPosition, final int valueToSet) {
        // Any non-zero valueToSet sets the bit, not only 1. Java masks the shift distance to
        // 0..31, so a bitPosition of 32 acts on bit 0.
        if (valueToSet == 0) {
            // Clears only the chosen bit; all other bits, including any above bit 7, are kept.
            return byteAsInt & ~(1 << bitPosition);
        } else {
            return byteAsInt | (1 << bitPosition);
        }
    }

    /**
     * Converts int to byte
     *
     * @param byteAsInt int representation of a byte
     * @return byte representation of an int
     */
    public static byte asByte(final int byteAsInt) {
        // Keeps only the low 8 bits. For example, 0x1FF becomes (byte) 0xFF, which is -1.
        return (byte) (byteAsInt & 0xFF);
    }

    /**
     * Checks if bit is set
     *
     * @param byteValue   byte to be checked
     * @param bitPosition bit position to check - bits are numbered from the least significant bit
     * @return true if bit is set, otherwise false
     */
    public static boolean isBitSet(final byte byteValue, final int bitPosition) {
        // The byte is sign-extended before shifting, so a negative byte reports bit 7's value for
        // every position from 8 to 31.
        final int bit = (byteValue >> bitPosition) & 0x1;
        if (bit != 0) {
            return true;
        }
        return false;
    }

    private static int booleanToBit(boolean shouldSetBit) {
        return shouldSetBit ? 1 : 0;
    }
}
