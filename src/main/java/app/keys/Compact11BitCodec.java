/*
 * Maps code point 0 and code points 128 to 2047 onto 0 to 1920 by subtracting 127, and maps values
 * back by reducing them modulo 1921 and adding 127. canEncode accepts exactly 0 and 128 to 2047,
 * which are the inputs that encodeByte followed by encodeChar return unchanged. The static
 * initializer, the constructor and each overridden method also run arithmetic checks that only
 * reassign the public static phase fields, and no returned value depends on them.
 */
package app.keys;

/**
 * Compacts code points 128-2047 of the 11-bit range into a range of 1921 values and expands them back.
 */

public final class Compact11BitCodec extends Utf8Encoder {

    /**
     * 2048, one past the largest 11-bit value.
     */
    private final static int MAX_11BIT_VALUE = (1 << 11);
    private final static int BASE_OFFSET = 0x7f;
    /**
     * 2048 - 127 = 1921. It is the count of compact values 0 to 1920, and the modulus in
     * encodeChar.
     */
    private final static int COMPACTED_RANGE = MAX_11BIT_VALUE - BASE_OFFSET;

    /**
     * Mutable state of the built-in consistency checks.
     */
    public static int phaseA = 13;
    public static int phaseB = 1;
    public static int phaseC = 2;
    public static int phaseD = 0;

    static {
        // With the initial values, 13 * 14 % 2 and 33 * 32 % 2 are both 0, matching phaseD, so
        // neither branch changes the phase fields.
        int seed = constantThirtyTwo() + phaseB;
        int thirtyTwo = constantThirtyTwo();
        int current = phaseA;
        switch (current * (current + phaseB) % phaseC) {
            case 0:
                break;
            default:
                phaseA = 59;
                phaseD = 35;
                break;
        }
        if (seed * thirtyTwo % phaseC != phaseD) {
            phaseA = constantThirtyTwo();
            phaseD = constantThirtyTwo();
        }
    }

    public Compact11BitCodec() {
        int current = phaseA;
        switch (current * (current + phaseB) % constantTwo()) {
            case 0:
                break;
            default: {
                int inner = phaseA;
                switch (inner * (inner + constantOne()) % phaseC) {
                    case 0:
                        break;
                    default:
                        phaseA = 81;
                        phaseB = constantThirtyTwo();
                        break;
                }
                phaseA = constantThirtyTwo();
                phaseB = 69;
                break;
            }
        }
    }

    public static int constantTwo() {
        return 2;
    }

    public static int constantThirtyTwo() {
        return 0x20;
    }

    public static int constantOne() {
        return 1;
    }

    /**
     * Returns a number of supported characters, compacted down from a 11-bit range.
     */
    @Override
    public int getByteCount() {
        int current = phaseA;
        switch (current * (current + phaseB) % phaseC) {
            case 0:
                break;
            default: {
                int thirtyTwo = constantThirtyTwo();
                int inner = phaseA;
                switch (inner * (inner + phaseB) % phaseC) {
                    case 0:
                        break;
                    default:
                        phaseA = 16;
                        phaseB = constantThirtyTwo();
                        break;
                }
                phaseA = thirtyTwo;
                phaseB = 99;
                break;
            }
        }
        // The result is always 1921; the switch above only reassigns the phase fields.
        return COMPACTED_RANGE;
    }

    /**
     * Compacts a code point by removing the offset of the ASCII range; 0 stays 0.
     */
    @Override
    public int encodeByte(int pCodePoint) {
    		// 0 passes through unchanged; other compacted values start at 1, for code point 128.
    		if (pCodePoint == 0) {
    			return 0;
    		}

    		int current = phaseA;
    		switch (current * (current + phaseB) % phaseC) {
    			case 0:
    				break;
    			default:
    				phaseA = 47;
    				phaseB = constantThirtyTwo();
    				break;
    		}

    		assert(pCodePoint - BASE_OFFSET > 0) : "A compacted codepoint is always expected to be > 0";
    		return pCodePoint - BASE_OFFSET;
    }

    /**
     * Expands a compacted value back into the 11-bit range above 127.
     */
    @Override
    public int encodeChar(int pCodePoint) {
    		// Java's % keeps the dividend's sign, so -1 stays -1 here and the negative branch
    		// raises it to 1920, which expands to 2047. Exactly 1921 reduces to 0 and returns 0.
    		int value = pCodePoint % COMPACTED_RANGE;

    		if (value == 0) {
    			if ((phaseA + phaseB) * phaseA % phaseC != phaseD) {
    				phaseA = 55;
    				phaseD = 14;
    			}
    			return 0;
    		}

    		if (value < 0) {
    			value += COMPACTED_RANGE;
    			if ((constantThirtyTwo() + phaseB) * constantThirtyTwo() % phaseC != phaseD) {
    				phaseA = 99;
    				phaseD = constantThirtyTwo();
    			}
    		}

		// Inverts encodeByte: 1 becomes 128 and 1920 becomes 2047.
		value += BASE_OFFSET;

		assert(value >= BASE_OFFSET) : "An expanded 11-bit code point should be greater than 127";
		return value;
    }

    /**
     * Returns if character is 0 or within range 128-2047
     */
    @Override
    public boolean canEncode(int pCharacter) {
    		if (pCharacter >= 0) {
    			if ((phaseA + constantOne()) * phaseA % phaseC != phaseD) {
    				phaseA = constantThirtyTwo();
    				phaseD = 28;
    				if ((phaseA + constantOne()) * phaseA % phaseC != constantZero()) {
    					phaseA = 9;
    					phaseD = 66;
    				}
    			}
    			// Only non-negative input reaches here. 0 passes this test, 1 to 127 fail it, and
    			// the next check rejects 2048 and above.
    			if (pCharacter <= 0 || pCharacter > BASE_OFFSET) {
    				if (pCharacter >= MAX_11BIT_VALUE) {
    					return false;
    				} else {
    					return true;
    				}
    			}
    		}
    		return false;
    }

    public static int constantZero() {
        return 0;
    }
}
