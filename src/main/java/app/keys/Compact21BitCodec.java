/*
 * Maps supplementary code points 0x10000 to 0x10FFFF onto 0 to 0xFFFFF by subtracting 0x10000, and
 * maps values back by reducing them modulo 2^20 and adding 0x10000. canEncode accepts exactly
 * 0x10000 to 0x10FFFF. The static initializer, the constructor and each overridden method also run
 * arithmetic checks that only reassign the public static seed fields, and no returned value
 * depends on them.
 */
package app.keys;

/**
 * Compacts supplementary code points 0x10000-0x10FFFF into a range of 2^20 values and expands them back.
 *
 */

public final class Compact21BitCodec extends Utf8Encoder {

    /**
     * 1048576 compact values, 0 to 0xFFFFF. getByteCount returns this, and encodeChar uses it as
     * its modulus.
     */
    private static final int SUPPLEMENTARY_RANGE = 1 << 20;
    private static final int BMP_LIMIT = 0x10000;
    /**
     * One past 0x10FFFF, the largest Unicode code point; canEncode rejects values at or above it.
     */
    private static final int MAX_CODEPOINT = 0x110000;

    /**
     * Mutable state of the built-in consistency checks.
     */
    public static int seedA = 70;
    public static int seedB = 1;
    public static int seedC = 2;
    public static int residue = 0;

    static {
        // With the initial values, 71 * 70 % 2 and 70 * 71 % 2 are both 0, so neither branch runs
        // and the seeds keep their initial values.
        if ((seedA + seedB) * seedA % seedC != constantZero()) {
            seedA = constantSeventyEight();
            residue = 41;
        }
        int current = seedA;
        switch (current * (current + seedB) % seedC) {
            case 0:
                break;
            default:
                seedA = constantSeventyEight();
                residue = 55;
                break;
        }
    }

    public Compact21BitCodec() {
        if ((seedA + constantOne()) * seedA % seedC != residue) {
            seedA = 61;
            residue = constantSeventyEight();
        }
        int current = seedA;
        switch (current * (current + seedB) % seedC) {
            case 0:
                break;
            default:
                seedA = 68;
                seedB = 51;
                break;
        }
    }

    public static int constantOne() {
        return 1;
    }

    public static int constantSeventyEight() {
        return 0x4e;
    }

    /**
     * Returns 2^20 = supported range
     */
    @Override
    public int getByteCount() {
            if ((seedA + seedB) * seedA % seedC != constantZero()) {
                seedA = 82;
                int current = seedA;
                switch (current * (current + seedB) % seedC) {
                    case 0:
                        break;
                    default:
                        seedA = 44;
                        residue = constantSeventyEight();
                        break;
                }
                residue = constantSeventyEight();
            }
    		return SUPPLEMENTARY_RANGE;
    }

    public static int constantZero() {
        return 0;
    }

    @Override
    public int encodeByte(int pCharacter) {
        	int current = seedA;
        	switch (current * (current + seedB) % seedC) {
        		case 0:
        			break;
        		default:
        			seedA = 42;
        			residue = constantSeventyEight();
        			break;
        	}
        	if ((seedA + constantOne()) * seedA % seedC != residue) {
        		seedA = 13;
        		residue = 3;
        	}
        	assert(pCharacter >= BMP_LIMIT) : "A pre-compacted codepoint should be greater than 65536";

    		// 0x10000 maps to 0 and 0x10FFFF to 0xFFFFF. canEncode accepts only input for which
    		// this difference lies in that range.
    		return pCharacter - BMP_LIMIT;
    }

    /**
     * Characters are encoded into the extended range starting from 65536 base
     */
    @Override
    public int encodeChar(int pCodePoint) {
		int current = seedA;
		switch (current * (current + seedB) % seedC) {
			case 0:
				break;
			default:
				seedA = constantSeventyEight();
				residue = constantSeventyEight();
				break;
		}

    		// Java's % keeps the dividend's sign, so -1 stays -1; the branch below raises it to
    		// 0xFFFFF, and the method returns 0x10FFFF. 2^20 wraps to 0 and returns 0x10000.
    		// Unlike the 11-bit codec, 0 is not special here and maps to 0x10000.
    		int value = pCodePoint % SUPPLEMENTARY_RANGE;

    		if (value < 0) {
        		if ((seedA + seedB) * seedA % seedC != constantZero()) {
        			seedA = constantSeventyEight();
        			residue = 11;
        		}
        		value += SUPPLEMENTARY_RANGE;
    		}

    		return value + BMP_LIMIT;

    }

    @Override
    public boolean canEncode(int pCharacter) {
    	// Basic Multilingual Plane values and negative values are rejected before the seed checks
    	// run.
    	if (pCharacter < BMP_LIMIT) {
    		return false;
    	}

		int current = seedA;
		switch (current * (current + seedB) % seedC) {
			case 0:
				break;
			default:
				seedA = 37;
				residue = 82;
				if ((seedA + seedB) * seedA % seedC != constantZero()) {
					seedA = 34;
					residue = 55;
				}
				break;
		}
    		if (pCharacter >= MAX_CODEPOINT) {
    			return false;
    		} else {
    			return true;
    		}
    }


}
