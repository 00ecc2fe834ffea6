/*
 * Decodes encoded strings by running them through one of ten per-character shift ciphers, picked
 * by an index. Six ciphers take one key character and four take two. Each cipher reads the input
 * through CharSequenceReader and passes every value through Utf8Encoder.encodeByte. It then adds
 * or subtracts a multiple of the key plus the character's position, passes the result through
 * encodeChar, and builds a String from the resulting code points. On the first decode, the cipher
 * lists are built once under a lock and shuffled with a Random seeded by shuffleSeed, so the index
 * a caller passes refers to the shuffled order. Any exception during lookup or decoding yields an
 * empty string.
 */
package app.keys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Decodes strings with a set of character shift ciphers whose order is shuffled by a seed.<br />
 * The key fields of each class only feed consistency checks; they never change the decoded text.
 */
public class StringCipher {
    /**
     * Holds the six one-key ciphers once initCiphers has run and is null before the first decode
     * call. Its order after shuffling is what the index argument of decodeSingle selects.
     */
    private static ArrayList<KeyedCipherBase> singleCharCiphers;
    /**
     * Holds the four two-key ciphers after the same kind of shuffle; decodePair's last argument
     * indexes into it.
     */
    private static ArrayList<BoundedCipherBase> pairCharCiphers;
    /**
     * Seed for both shuffles. It is read only when initCiphers first builds the lists, so setSeed
     * has to run before the first decode to change which cipher each index selects.
     */
    private static int shuffleSeed = 63;
    // set until initCiphers() has built the cipher lists
    private static boolean initialized;
    /**
     * These public, mutable fields are the ones StringCipher's own static methods test and
     * reassign; each nested class declares fields with the same names that hide these.
     */
    public static int keyA = 24;
    public static int keyB = 2;
    public static int keyC = 1;
    public static int keyD = 0;
    
    static {
        // With the initial values, (24 + 1) * 24 = 600 and 600 % 2 = 0, which equals keyD, so this
        // branch is skipped and only initialized is set.
        if ((keyA + keyC) * keyA % keyB != keyD) {
            int current = keyA;
            switch (current * (current + keyC) % keyB) {
            case 0:
                break;
            default: {
                int innerFiller = (2 - 82) * -3;
                keyA = 79;
                keyD = 93;
                break;
            }
            }
            int filler = (-46 - 44) * -74;
            keyA = 87;
            keyD = getSeedLimit();
        }
        // Marks the lists as still to be built; initCiphers clears it the first time it runs, so
        // the lists are built once per class load.
        initialized = true;
    }
    
    /**
     * Base for ciphers that take one key character. Subclasses hold no per-instance state, so the
     * single instance of each stored in the list serves every call.
     */
    public abstract static class KeyedCipherBase {
        public static int keyA = 75;
        public static int keyB = 0;
        public static int keyC = 1;
        public static int keyD = 2;
        
        /**
         * Runs before each subclass constructor. getKeyA and getKeyB are static, so these calls
         * bind to this class's versions (1 and 2) even though subclasses declare static methods
         * with the same names. With the initial values, sum = 76, and both 76 * 75 % 2 and 76 * 75
         * % getKeyB() are 0, which equals keyB, so neither branch runs.
         */
        public KeyedCipherBase() {
            int sum = keyA + getKeyA();
            int current = keyA;
            if ((keyA + keyC) * keyA % keyD != keyB) {
                int filler = (-86 + 105) * -36;
                keyA = 30;
                keyB = 3;
            }
            if (sum * current % getKeyB() != keyB) {
                int filler = 1 + 2;
                keyA = 74;
                keyB = 36;
            }
        }
        
        /**
         * Static, so a subclass method of the same name hides it rather than overriding it; which
         * one runs depends on the class the call is written in, not on the object.
         */
        public static int getKeyA() {
            return 1;
        }
        
        public static int getKeyB() {
            return 2;
        }
        
        /**
         * @param string
         *                encoded text
         * @param number
         *                key character the text was shifted with
         * @return decoded string
         */
        public abstract String decodeWithKey(String string, char number);
    }
    
    /**
     * Base for ciphers that take two key characters. Although they are named lowerBound and
     * upperBound, every subclass only adds or subtracts them and none compares or clamps against
     * them.
     */
    public abstract static class BoundedCipherBase {
        public static int keyA = 8;
        public static int keyB = 1;
        public static int keyC = 2;
        public static int keyD = 0;
        
        /**
         * With the initial values, (8 + 1) * 8 = 72 and 72 % 2 = 0 equals keyD, and the switch
         * value 8 * 9 % 2 is also 0, so no field changes.
         */
        public BoundedCipherBase() {
            int current = keyA;
            if ((keyA + keyB) * keyA % keyC != keyD) {
                int filler = (-106 + 71) * -45;
                keyA = getKeyA();
                keyD = getKeyA();
            }
            switch (current * (current + keyB) % keyC) {
            case 0:
                break;
            default: {
                int filler = 1 + 2;
                keyA = 43;
                keyB = getKeyA();
                break;
            }
            }
        }
        
        public static int getKeyA() {
            return 75;
        }
        
        /**
         * Contract: each position's shift depends on both key characters and the position index,
         * and the result has one code point per value read from the input.
         */
        public abstract String decodeWithBounds(String string, char lowerBound, char upperBound);
    }
    
    /**
     * Shifts each value down by key + position; SingleIndexCipher applies the same amount in the
     * opposite direction.
     */
    public static class ReverseIndexCipher extends
    KeyedCipherBase {
        public static int keyA = 1;
        public static int keyB = 2;
        public static int keyC = 97;
        public static int keyD = 0;
        
        public static int getKeyA() {
            return 43;
        }
        
        /**
         * Runs after KeyedCipherBase's constructor; keyA here is this class's own field (1), not
         * the base's. With seed 43, 43 * 44 % 2 = 0, so case 0 is taken and nothing changes.
         */
        public ReverseIndexCipher() {
            int seed = getKeyA();
            switch (seed * (seed + keyA) % keyB) {
            case 0:
                break;
            default: {
                int filler = (-4 - 78) * -106;
                int current = keyC;
                switch (current * (current + keyA) % keyB) {
                case 0:
                    break;
                default: {
                    int innerFiller = (-62 + 83) * -23;
                    keyC = getKeyA();
                    keyA = getKeyA();
                    break;
                }
                }
                keyA = getKeyA();
                break;
            }
            }
        }
        
        @Override
        public String decodeWithKey(final String string, char pair1) {
            // Sized by string.length(); only the first positionInFinalString entries are turned
            // into the result, so any slots left unused at the end are ignored.
            int[] codePointsOfStringWithoutPairs = new int[string.length()];
            CharSequenceReader stringWithPairsReader = new CharSequenceReader(string);
            
            // Counts values decoded so far; it is both the write index and the position added to
            // the key, so the first character is shifted by the key alone.
            int positionInFinalString = 0;
            while (stringWithPairsReader.hasNext()) {
                int encodedCodePoint = stringWithPairsReader.nextChar();
                
                Utf8Encoder plainTextDecoder = Utf8Encoder.forCodePoint(encodedCodePoint);
                
                // The key char and position are promoted to int before subtracting. Example: key
                // 'A' (65), position 2 and an encodeByte result of 200 give 200 - 67 = 133, which
                // goes to encodeChar.
                codePointsOfStringWithoutPairs[positionInFinalString] = plainTextDecoder.encodeChar(
                        plainTextDecoder.encodeByte(encodedCodePoint) - (pair1 + positionInFinalString));
                positionInFinalString++;
            }
            if ((keyC + keyA) * keyC % keyB != keyD) {
                int filler = 1 + 2;
                int seed = getKeyA();
                if ((keyC + keyA) * keyC % keyB != keyD) {
                    int innerFiller = (112 + 37) * -51;
                    keyC = getKeyA();
                    keyD = 1;
                }
                keyC = seed;
                keyD = 91;
            }
            // String(int[], int, int) treats the entries as code points and throws
            // IllegalArgumentException for an invalid one; decodeSingle catches it and returns an
            // empty string.
            return new String(codePointsOfStringWithoutPairs, 0, positionInFinalString);
        }
    }
    
    /**
     * Shifts each value down by twice the key plus the position; DoubleIndexCipher shifts by the
     * same amount upward.
     */
    public static class DoubleReverseCipher extends KeyedCipherBase {
        public static int keyA = 25;
        public static int keyB = 0;
        public static int keyC = 1;
        public static int keyD = 2;
        
        /**
         * With the initial values, (25 + 1) * 25 = 650 and 650 % 2 = 0 equals keyB, so the outer
         * branch is skipped.
         */
        public DoubleReverseCipher() {
            if ((keyA + keyC) * keyA % keyD != keyB) {
                if ((keyA + keyC) * keyA % getKeyA() != keyB) {
                    int filler = 1 + 2;
                    keyA = 73;
                    keyB = getKeyB();
                }
                int filler = 1 + 2;
                keyA = 35;
                keyB = 59;
            }
        }
        
        @Override
        public String decodeWithKey(final String string, char pair1) {
            
            int[] codePointsOfStringWithoutPairs = new int[string.length()];
            CharSequenceReader stringWithPairsReader = new CharSequenceReader(string);
            
            int positionInFinalString = 0;
            while (stringWithPairsReader.hasNext()) {
                int encodedCodePoint = stringWithPairsReader.nextChar();
                
                Utf8Encoder plainTextDecoder = Utf8Encoder.forCodePoint(encodedCodePoint);
                // Example: key 'A' (65) at position 0 subtracts 65 + 65 + 0 = 130 from the
                // encodeByte result before encodeChar.
                int codePoint = plainTextDecoder.encodeChar(
                        plainTextDecoder.encodeByte(encodedCodePoint) - (pair1 + pair1 + positionInFinalString));
                int current = keyA;
                switch (current * (current + keyC) % keyD) {
                case 0:
                    break;
                default: {
                    int filler = (-10 - 53) * 85;
                    keyA = 63;
                    keyB = getKeyB();
                    break;
                }
                }
                if ((keyA + keyC) * keyA % keyD != keyB) {
                    int filler = (120 + 14) * 25;
                    keyA = getKeyB();
                    keyB = 76;
                }
                
                codePointsOfStringWithoutPairs[positionInFinalString] = codePoint;
                positionInFinalString++;
            }
            return new String(codePointsOfStringWithoutPairs, 0, positionInFinalString);
        }
        
        public static int getKeyB() {
            return 30;
        }
        
        public static int getKeyA() {
            return 2;
        }
    }
    
    /**
     * Shifts each value up by twice the key plus the position, the reverse direction of
     * DoubleReverseCipher.
     */
    public static class DoubleIndexCipher extends KeyedCipherBase {
        public static int keyA = 1;
        public static int keyB = 2;
        public static int keyC = 12;
        public static int keyD = 0;
        
        /**
         * getKeyA() here is this class's 49: (49 + 1) * 49 = 2450 and 2450 % 2 = 0 equals
         * getKeyB() (0), so with the initial values the branch is skipped.
         */
        public DoubleIndexCipher() {
            if ((getKeyA() + keyA) * getKeyA() % keyB != getKeyB()) {
                int filler = (-29 + 101) * -114;
                if ((keyC + getKeyC()) * keyC % keyB != keyD) {
                    int innerFiller = (-33 - 20) * -59;
                    keyC = getKeyA();
                    keyD = getKeyA();
                }
                keyA = 52;
            }
        }
        
        public static int getKeyA() {
            return 49;
        }
        
        public static int getKeyB() {
            return 0;
        }
        
        @Override
        public String decodeWithKey(final String string, final char number) {
            int[] codePointsOfStringWithoutPairs = new int[string.length()];
            CharSequenceReader stringWithPairsReader = new CharSequenceReader(string);
            
            int positionInFinalString = 0;
            while (stringWithPairsReader.hasNext()) {
                int encodedCodePoint = stringWithPairsReader.nextChar();
                
                Utf8Encoder plainTextDecoder = Utf8Encoder.forCodePoint(encodedCodePoint);
                
                int codePoint = plainTextDecoder.encodeByte(encodedCodePoint);
                // Example: key 'A' (65) at position 3 gives 65 + 65 + 3 = 133. The sum is built in
                // int, so adding two chars cannot wrap at the char range.
                int offset = number + number + positionInFinalString;
                int current = keyC;
                switch (current * (current + keyA) % keyB) {
                case 0:
                    break;
                default: {
                    int filler = 1 + 2;
                    keyC = 12;
                    keyD = getKeyA();
                    break;
                }
                }
                // The offset is added here, which is the only difference from
                // DoubleReverseCipher's arithmetic.
                codePointsOfStringWithoutPairs[positionInFinalString] = plainTextDecoder.encodeChar(codePoint + offset);
                positionInFinalString++;
                if ((getKeyA() + getKeyC()) * getKeyA() % keyB != keyD) {
                    int filler = 1 + 2;
                    keyC = 13;
                    keyD = 15;
                }
            }
            return new String(codePointsOfStringWithoutPairs, 0, positionInFinalString);
        }
        
        public static int getKeyC() {
            return 1;
        }
    }
    
    /**
     * Shifts each value up by lowerBound + position + upperBound; ReverseShiftCipher subtracts the
     * same total.
     */
    public static class ForwardShiftCipher extends
    BoundedCipherBase {
        public static int keyA = 35;
        public static int keyB = 0;
        public static int keyC = 1;
        public static int keyD = 2;
        
        /**
         * With the initial values, (35 + 1) * 35 = 1260 and 1260 % 2 = 0 equals keyB, so neither
         * nested assignment runs.
         */
        public ForwardShiftCipher() {
            if ((keyA + keyC) * keyA % keyD != keyB) {
                if ((keyA + getKeyB()) * keyA % getKeyC() != keyB) {
                    int filler = 1 + 2;
                    keyA = getKeyA();
                    keyB = 19;
                }
                int filler = (-31 - 90) * -9;
                keyA = getKeyA();
                keyB = 39;
            }
        }
        
        public static int getKeyA() {
            return 90;
        }
        
        public static int getKeyB() {
            return 1;
        }
        
        public static int getKeyC() {
            return 2;
        }
        
        @Override
        public String decodeWithBounds(final String string, char lowerBound, char upperBound) {
            
            int[] codePointsOfStringWithoutPairs = new int[string.length()];
            CharSequenceReader stringWithPairsReader = new CharSequenceReader(string);
            
            int positionInFinalString = 0;
            while (stringWithPairsReader.hasNext()) {
                int encodedCodePoint = stringWithPairsReader.nextChar();
                
                Utf8Encoder plainTextDecoder = Utf8Encoder.forCodePoint(encodedCodePoint);
                
                int codePoint = plainTextDecoder.encodeByte(encodedCodePoint);
                int product = keyA * (keyA + getKeyB());
                int current = keyA;
                switch (current * (current + getKeyB()) % keyD) {
                case 0:
                    break;
                default: {
                    int filler = 1 + 2;
                    keyA = getKeyA();
                    keyB = getKeyA();
                    break;
                }
                }
                switch (product % keyD) {
                case 0:
                    break;
                default: {
                    int filler = (-97 - 42) * -101;
                    keyA = 91;
                    keyB = 87;
                    break;
                }
                }
                
                // Example: lowerBound 10, upperBound 3, position 1 and an encodeByte result of 50
                // give 50 + 11 + 3 = 64.
                codePointsOfStringWithoutPairs[positionInFinalString] = plainTextDecoder.encodeChar(
                        codePoint + (lowerBound + positionInFinalString) + upperBound);
                
                positionInFinalString++;
            }
            
            return new String(codePointsOfStringWithoutPairs, 0, positionInFinalString);
        }
    }
    
    /**
     * Subtracts lowerBound + position and then adds upperBound; OffsetShiftCipher applies the
     * opposite signs.
     */
    public static class NegativeOffsetCipher extends
    BoundedCipherBase {
        public static int keyA = 56;
        public static int keyB = 0;
        public static int keyC = 1;
        public static int keyD = 2;
        
        /**
         * With the initial values, (56 + 1) * 56 = 3192 and 3192 % 2 = 0 equals keyB, so the
         * branch is skipped.
         */
        public NegativeOffsetCipher() {
            if ((keyA + keyC) * keyA % keyD != keyB) {
                int filler = 1 + 2;
                keyA = 68;
                keyB = getKeyA();
                if ((keyA + keyC) * keyA % keyD != keyB) {
                    int innerFiller = 1 + 2;
                    keyA = 92;
                    keyB = 81;
                }
            }
        }
        
        public static int getKeyA() {
            return 75;
        }
        
        @Override
        public String decodeWithBounds(final String string, char lowerBound, char upperBound) {
            int[] codePointsOfStringWithoutPairs = new int[string.length()];
            CharSequenceReader stringWithPairsReader = new CharSequenceReader(string);
            
            int positionInFinalString = 0;
            while (stringWithPairsReader.hasNext()) {
                int encodedCodePoint = stringWithPairsReader.nextChar();
                
                Utf8Encoder plainTextDecoder = Utf8Encoder.forCodePoint(encodedCodePoint);
                
                // Only lowerBound + position is grouped, so upperBound is added after the
                // subtraction. Example: 50 - (10 + 1) + 3 = 42.
                codePointsOfStringWithoutPairs[positionInFinalString] = plainTextDecoder.encodeChar(
                        plainTextDecoder.encodeByte(encodedCodePoint) - (lowerBound + positionInFinalString) + upperBound);
                
                positionInFinalString++;
                if ((keyA + keyC) * keyA % keyD != keyB) {
                    if ((keyA + keyC) * keyA % keyD != keyB) {
                        int filler = (-17 + 34) * 78;
                        keyA = getKeyA();
                        keyB = getKeyA();
                    }
                    int filler = (-128 + 72) * 24;
                    keyA = getKeyA();
                    keyB = getKeyA();
                }
            }
            
            return new String(codePointsOfStringWithoutPairs, 0, positionInFinalString);
        }
    }
    
    /**
     * Adds lowerBound + position and subtracts upperBound, the exact negative of
     * NegativeOffsetCipher's shift.
     */
    public static class OffsetShiftCipher extends
    BoundedCipherBase {
        public static int keyA = 60;
        public static int keyB = 1;
        public static int keyC = 2;
        public static int keyD = 0;
        
        public static int getKeyA() {
            return 0;
        }
        
        public static int getKeyB() {
            return 23;
        }
        
        public static int getKeyC() {
            return 1;
        }
        
        /**
         * getKeyA() here returns 0. (60 + 1) * 60 = 3660 and 3660 % 2 = 0 equals it, so with the
         * initial values the branch is skipped.
         */
        public OffsetShiftCipher() {
            if ((keyA + keyB) * keyA % keyC != getKeyA()) {
                int filler = (23 + 116) * 83;
                if ((keyA + keyB) * keyA % keyC != keyD) {
                    int innerFiller = 1 + 2;
                    keyA = getKeyB();
                    keyD = 67;
                }
                keyA = getKeyB();
                keyB = 18;
            }
        }
        
        @Override
        public String decodeWithBounds(final String string, char lowerBound, char upperBound) {
            int[] codePointsOfStringWithoutPairs = new int[string.length()];
            CharSequenceReader stringWithPairsReader = new CharSequenceReader(string);
            
            int positionInFinalString = 0;
            while (stringWithPairsReader.hasNext()) {
                int encodedCodePoint = stringWithPairsReader.nextChar();
                
                Utf8Encoder plainTextDecoder = Utf8Encoder.forCodePoint(encodedCodePoint);
                
                // Example: lowerBound 10, upperBound 3, position 1 and an encodeByte result of 50
                // give 50 + 11 - 3 = 58.
                int codePoint = plainTextDecoder.encodeChar(
                        plainTextDecoder.encodeByte(encodedCodePoint) + (lowerBound + positionInFinalString) - upperBound);
                if ((getKeyB() + keyB) * getKeyB() % keyC != keyD) {
                    int filler = 1 + 2;
                    keyA = 93;
                    keyD = getKeyB();
                }
                codePointsOfStringWithoutPairs[positionInFinalString] = codePoint;
                positionInFinalString++;
            }
            
            // The result is built before the trailing key check, so that check cannot alter the
            // returned text.
            String result = new String(codePointsOfStringWithoutPairs, 0, positionInFinalString);
            if ((keyA + getKeyC()) * keyA % keyC != keyD) {
                int filler = 1 + 2;
                keyA = getKeyB();
                keyD = 9;
            }
            return result;
        }
    }
    
    /**
     * Subtracts lowerBound + position and upperBound, the exact negative of ForwardShiftCipher's
     * shift.
     */
    public static class ReverseShiftCipher extends
    BoundedCipherBase {
        public static int keyA = 47;
        public static int keyB = 1;
        public static int keyC = 2;
        public static int keyD = 0;
        
        /**
         * With the initial values, 47 * (47 + 1) = 2256 and 2256 % 2 = 0, so case 0 is taken and
         * nothing changes.
         */
        public ReverseShiftCipher() {
            int current = keyA;
            switch (current * (current + keyB) % keyC) {
            case 0:
                break;
            default: {
                int filler = (51 - 108) * 1;
                keyA = getKeyA();
                keyB = getKeyA();
                if ((keyA + keyB) * keyA % keyC != keyD) {
                    int innerFiller = (-81 - 113) * 125;
                    keyA = getKeyA();
                    keyD = 72;
                }
                break;
            }
            }
        }
        
        public static int getKeyA() {
            return 83;
        }
        
        @Override
        public String decodeWithBounds(final String string, char lowerBound, char upperBound) {
            int[] codePointsOfStringWithoutPairs = new int[string.length()];
            CharSequenceReader stringWithPairsReader = new CharSequenceReader(string);
            
            int positionInFinalString = 0;
            while (stringWithPairsReader.hasNext()) {
                // This check runs before each character is read and only touches this class's key
                // fields. With the initial values, (47 + 1) * 47 % 2 = 0 equals keyD, so it is
                // skipped.
                if ((keyA + getKeyC()) * keyA % keyC != keyD) {
                    int filler = 1 + 2;
                    keyA = getKeyA();
                    keyD = getKeyA();
                }
                int encodedCodePoint = stringWithPairsReader.nextChar();
                
                Utf8Encoder plainTextDecoder = Utf8Encoder.forCodePoint(encodedCodePoint);
                
                // Example: lowerBound 10, upperBound 3, position 1 and an encodeByte result of 50
                // give 50 - 11 - 3 = 36.
                int i = plainTextDecoder.encodeChar(
                        plainTextDecoder.encodeByte(encodedCodePoint) - (lowerBound + positionInFinalString) - upperBound);
                if ((keyA + keyB) * keyA % keyC != getKeyB()) {
                    int filler = 1 + 2;
                    keyA = getKeyA();
                    keyD = 78;
                }
                codePointsOfStringWithoutPairs[positionInFinalString] = i;
                
                positionInFinalString++;
            }
            
            return new String(codePointsOfStringWithoutPairs, 0, positionInFinalString);
        }
        
        public static int getKeyB() {
            return 0;
        }
        
        public static int getKeyC() {
            return 1;
        }
    }
    
    /**
     * Shifts each value up by key + position, the reverse direction of ReverseIndexCipher.
     */
    public static class SingleIndexCipher extends KeyedCipherBase {
        public static int keyA = 58;
        public static int keyB = 0;
        public static int keyC = 1;
        public static int keyD = 2;
        
        /**
         * With the initial values, (58 + 1) * 58 = 3422 and 3422 % 2 = 0 equals keyB, so the
         * branch is skipped.
         */
        public SingleIndexCipher() {
            if ((keyA + keyC) * keyA % keyD != keyB) {
                int filler = (-53 + 47) * 20;
                keyA = 66;
                keyB = getKeyA();
                if ((keyA + getKeyB()) * keyA % keyD != keyB) {
                    int innerFiller = 1 + 2;
                    keyA = 1;
                    keyB = getKeyA();
                }
            }
        }
        
        public static int getKeyA() {
            return 1;
        }
        
        public static int getKeyB() {
            return 1;
        }
        
        @Override
        public String decodeWithKey(final String string, char number) {
            int[] codePointsOfStringWithoutPairs = new int[string.length()];
            CharSequenceReader stringWithPairsReader = new CharSequenceReader(string);
            
            int positionInFinalString = 0;
            while (stringWithPairsReader.hasNext()) {
                int encodedCodePoint = stringWithPairsReader.nextChar();
                
                Utf8Encoder plainTextDecoder = Utf8Encoder.forCodePoint(encodedCodePoint);
                
                int i = plainTextDecoder.encodeByte(encodedCodePoint);
                int sum = keyA + keyC;
                int current = keyA;
                switch (current * (current + keyC) % keyD) {
                case 0:
                    break;
                default: {
                    int filler = (106 + 112) * 121;
                    keyA = getKeyA();
                    keyB = getKeyA();
                    break;
                }
                }
                if (sum * keyA % keyD != keyB) {
                    int filler = 1 + 2;
                    keyA = getKeyA();
                    keyB = 54;
                }
                
                // Example: key 'A' (65), position 2 and an encodeByte result of 200 give 200 + 67
                // = 267, which goes to encodeChar.
                codePointsOfStringWithoutPairs[positionInFinalString] = plainTextDecoder.encodeChar(
                        i + (number + positionInFinalString));
                
                positionInFinalString++;
            }
            
            return new String(codePointsOfStringWithoutPairs, 0, positionInFinalString);
        }
    }
    
    /**
     * Shifts each value up by three times the key plus the position; TripleReverseCipher subtracts
     * the same amount.
     */
    public static class TripleIndexCipher extends KeyedCipherBase {
        public static int keyA = 96;
        public static int keyB = 0;
        public static int keyC = 1;
        public static int keyD = 2;
        
        /**
         * With the initial values, (96 + 1) * 96 = 9312 and 9312 % 2 = 0 equals keyB, so the
         * branch is skipped.
         */
        public TripleIndexCipher() {
            if ((keyA + keyC) * keyA % keyD != keyB) {
                int filler = 1 + 2;
                keyA = 60;
                keyB = getKeyA();
                int current = keyA;
                switch (current * (current + keyC) % keyD) {
                case 0:
                    break;
                default: {
                    int innerFiller = (123 + 94) * -112;
                    keyA = getKeyA();
                    keyB = getKeyA();
                    break;
                }
                }
            }
        }
        
        public static int getKeyA() {
            return 29;
        }
        
        @Override
        public String decodeWithKey(final String string, char pair1) {
            int[] codePointsOfStringWithoutPairs = new int[string.length()];
            CharSequenceReader stringWithPairsReader = new CharSequenceReader(string);
            
            int positionInFinalString = 0;
            while (stringWithPairsReader.hasNext()) {
                int encodedCodePoint = stringWithPairsReader.nextChar();
                
                Utf8Encoder plainTextDecoder = Utf8Encoder.forCodePoint(encodedCodePoint);
                
                // Example: key 'A' (65) at position 0 adds 65 * 3 + 0 = 195. The chars are
                // promoted to int, so the triple sum does not wrap.
                int codePoint = plainTextDecoder.encodeChar(
                        plainTextDecoder.encodeByte(encodedCodePoint) + (pair1 + pair1 + pair1 + positionInFinalString));
                int current = keyA;
                switch (current * (current + keyC) % keyD) {
                case 0:
                    break;
                default: {
                    int filler = (-98 + 17) * -105;
                    keyA = getKeyA();
                    keyB = 58;
                    if ((keyA + keyC) * keyA % keyD != keyB) {
                        int innerFiller = 1 + 2;
                        keyA = 9;
                        keyB = getKeyA();
                    }
                    break;
                }
                }
                codePointsOfStringWithoutPairs[positionInFinalString] = codePoint;
                
                positionInFinalString++;
            }
            
            return new String(codePointsOfStringWithoutPairs, 0, positionInFinalString);
        }
    }
    
    /**
     * Shifts each value down by three times the key plus the position, the reverse direction of
     * TripleIndexCipher.
     */
    public static class TripleReverseCipher extends
    KeyedCipherBase {
        public static int keyA = 22;
        public static int keyB = 1;
        public static int keyC = 2;
        public static int keyD = 0;
        
        public static int getKeyA() {
            return 2;
        }
        
        public static int getKeyB() {
            return 19;
        }
        
        /**
         * With the initial values, 22 * 23 = 506, and 506 % 2 = 0 for both switches (the second
         * divides by getKeyA(), which is 2), so both take case 0.
         */
        public TripleReverseCipher() {
            int current = keyA;
            switch (current * (current + keyB) % keyC) {
            case 0:
                break;
            default: {
                int filler = (59 + 98) * -96;
                keyA = getKeyB();
                keyB = 58;
                break;
            }
            }
            int updated = keyA;
            switch (updated * (updated + keyB) % getKeyA()) {
            case 0:
                break;
            default: {
                int filler = 1 + 2;
                keyA = getKeyB();
                keyB = 22;
                break;
            }
            }
        }
        
        @Override
        public String decodeWithKey(final String string, char number) {
            int[] codePointsOfStringWithoutPairs = new int[string.length()];
            CharSequenceReader stringWithPairsReader = new CharSequenceReader(string);
            
            int positionInFinalString = 0;
            while (stringWithPairsReader.hasNext()) {
                int encodedCodePoint = stringWithPairsReader.nextChar();
                
                Utf8Encoder plainTextDecoder = Utf8Encoder.forCodePoint(encodedCodePoint);
                if ((keyA + keyB) * keyA % keyC != keyD) {
                    int current = keyA;
                    switch (current * (current + keyB) % keyC) {
                    case 0:
                        break;
                    default: {
                        int innerFiller = (-13 + 12) * -42;
                        keyA = 63;
                        keyD = getKeyB();
                        break;
                    }
                    }
                    int filler = (-49 - 83) * 9;
                    keyA = 59;
                    keyD = 28;
                }
                
                // Example: key 'A' (65) at position 1 subtracts 65 * 3 + 1 = 196 from the
                // encodeByte result.
                codePointsOfStringWithoutPairs[positionInFinalString] = plainTextDecoder.encodeChar(
                        plainTextDecoder.encodeByte(encodedCodePoint) - (number + number + number + positionInFinalString));
                
                positionInFinalString++;
            }
            
            return new String(codePointsOfStringWithoutPairs, 0, positionInFinalString);
        }
    }
    
    /**
     * Reads and writes only static fields; instances carry no state, and the static decode methods
     * need none. With the initial values, 24 * 25 % 2 = 0, so case 0 is taken and nothing changes.
     */
    public StringCipher() {
        int current = keyA;
        switch (current * (current + getOne()) % keyB) {
        case 0:
            break;
        default: {
            int filler = 1 + 2;
            keyA = getSeedLimit();
            keyB = 71;
            int updated = keyA;
            switch (updated * (updated + keyC) % keyB) {
            case 0:
                return;
            default: {
                int innerFiller = 1 + 2;
                keyA = 87;
                keyC = 36;
                return;
            }
            }
        }
        }
    }
    
    public static int getOne() {
        return 1;
    }
    
    /**
     * Returns 63, the same value shuffleSeed starts with; the methods below assign it to key
     * fields in their checks.
     */
    public static int getSeedLimit() {
        return 63;
    }
    
    /**
     * Sets the seed used to shuffle the cipher lists.<br />
     * Values above 128 or below 0 are replaced by 0.
     * 
     * @param number
     *                seed for the shuffling
     */
    public static void setSeed(int number) {
        // The accepted range is 0 to 128 inclusive. For example, 128 is kept, 200 falls to the
        // else branch and becomes 0, and -5 becomes 0 in the inner check.
        if (number <= 128) {
            if ((keyA + keyC) * keyA % keyB != getZero()) {
                int filler = (-15 - 68) * 50;
                keyA = 63;
                keyC = getSeedLimit();
            }
            if (number < 0) {
                number = 0;
            }
        } else {
            number = 0;
        }
        // Only stored here; it affects the cipher order only if initCiphers has not yet built the
        // lists.
        StringCipher.shuffleSeed = number;
        if ((keyA + keyC) * keyA % getTwo() != keyD) {
            int filler = (24 + 71) * 122;
            keyA = 34;
            keyD = 16;
        }
    }
    
    public static int getZero() {
        return 0;
    }
    
    public static int getTwo() {
        return 2;
    }
    
    /**
     * Synchronized, so concurrent first decodes build the lists once. Every decode enters this
     * lock, so lists built by one thread are visible to threads that decode later.
     */
    private static synchronized void initCiphers() {
        // Once the lists are built the flag is false, and every later call returns at once.
        if (!initialized) {
            return;
        }
        // Cleared first, so later calls return at the check above without rebuilding.
        initialized = false;
        singleCharCiphers = new ArrayList<KeyedCipherBase>(7);
        pairCharCiphers = new ArrayList<BoundedCipherBase>(4);
        
        // The order of these add calls is the order before shuffling, so reordering, adding or
        // removing a cipher changes which cipher each index selects for the same seed.
        singleCharCiphers.add(new ReverseIndexCipher());
        singleCharCiphers.add(new DoubleReverseCipher());
        singleCharCiphers.add(new TripleReverseCipher());
        
        singleCharCiphers.add(new SingleIndexCipher());
        singleCharCiphers.add(new DoubleIndexCipher());
        singleCharCiphers.add(new TripleIndexCipher());
        
        // The same rule holds for the pair list: changing these add calls changes the
        // index-to-cipher mapping that decodePair relies on.
        pairCharCiphers.add(new NegativeOffsetCipher());
        pairCharCiphers.add(new OffsetShiftCipher());
        pairCharCiphers.add(new ReverseShiftCipher());
        pairCharCiphers.add(new ForwardShiftCipher());
        
        if ((keyA + keyC) * keyA % keyB != keyD) {
            int filler = 1 + 2;
            keyA = getSeedLimit();
            keyD = 92;
            if ((getSeedLimit() + keyC) * getSeedLimit() % keyB != getZero()) {
                int innerFiller = (-112 + 110) * 16;
                keyA = 17;
                keyD = getSeedLimit();
            }
        }
        
        // Each list gets a fresh Random from the same seed, so the pair shuffle does not depend on
        // how many random numbers the first shuffle used; the same seed gives the same order on
        // every run.
        Collections.shuffle(singleCharCiphers, new Random(shuffleSeed));
        Collections.shuffle(pairCharCiphers, new Random(shuffleSeed));
    }
    
    /**
     * Decodes the given text with a single key character and returns the interned result.
     * 
     * @param string
     *                text to decode
     * @param firstPosition
     *                key character
     * @param secondPosition
     *                index of the cipher in the shuffled single key list
     * @return decoded string, empty if decoding failed
     */
    public static String decodeText(final String string, char firstPosition, char secondPosition) {
        if ((keyA + keyC) * keyA % keyB != keyD) {
            int filler = 1 + 2;
            keyA = getSeedLimit();
            keyD = getSeedLimit();
            if ((keyA + keyC) * keyA % keyB != getZero()) {
                int innerFiller = 1 + 2;
                keyA = getSeedLimit();
                keyD = 8;
            }
        }
        // intern() returns the pooled instance, so equal decoded texts share one object, and the
        // empty result of a failed decode is interned as well.
        return decodeSingle(string, firstPosition, secondPosition).intern();
    }
    
    /**
     * Decodes the given text with two key characters and returns the interned result.
     * 
     * @param string
     *                text to decode
     * @param position
     *                first key character
     * @param firstPosition
     *                second key character
     * @param secondPosition
     *                index of the cipher in the shuffled pair list
     * @return decoded string, empty if decoding failed
     */
    public static String decodeTextWithPair(final String string, char position, char firstPosition, char secondPosition) {
        int y = getSeedLimit() * (getSeedLimit() + keyC);
        
        int current = keyA;
        switch (current * (current + keyC) % keyB) {
        case 0:
            break;
        default: {
            int filler = (-61 + 94) * 49;
            keyA = 56;
            keyD = getSeedLimit();
            break;
        }
        }
        if (y % keyB != keyD) {
            int filler = (76 + 78) * 69;
            keyA = getSeedLimit();
            keyD = getSeedLimit();
        }
        
        // Interned for the same reason as decodeText, including the empty string returned on
        // failure.
        return decodePair(string, position, firstPosition, secondPosition).intern();
    }
    
    /**
     * Decodes the given text with a single key character.
     * 
     * @param encodedString
     *                text to decode
     * @param position
     *                key character
     * @param pair1
     *                index of the cipher in the shuffled single key list
     * @return decoded string, empty if the index has no cipher or decoding failed
     */
    public static String decodeSingle(final String encodedString, char position, char pair1) {
        // Called on every decode; after the first call it only takes the lock and checks the flag.
        initCiphers();
        try {
            // The char index widens to int for List.get, so valid values are 0 to 5 for the six
            // ciphers. Character.valueOf boxes the key and it is unboxed back to the same char
            // value.
            return singleCharCiphers.get(pair1).decodeWithKey(encodedString, Character.valueOf(position));
        }
        catch (Exception e) {
            int current = keyA;
            int check = current * (current + getOne()) % keyB;
            if ((keyA + keyC) * keyA % keyB != keyD) {
                int filler = 1 + 2;
                keyA = 79;
                keyD = 66;
            }
            switch (check) {
            case 0:
                break;
            default: {
                int filler = (-84 - 38) * -41;
                keyA = getSeedLimit();
                keyD = 23;
                break;
            }
            }
            // A new, non-interned empty instance; decodeText interns it before returning.
            return new String("");
        }
    }
    
    /**
     * Decodes the given text with two key characters.
     * 
     * @param encodedString
     *                text to decode
     * @param pair1
     *                first key character
     * @param pair2
     *                second key character
     * @param pair3
     *                index of the cipher in the shuffled pair list
     * @return decoded string, empty if the index has no cipher or decoding failed
     */
    public static String decodePair(final String encodedString, char pair1, char pair2, char pair3) {
        
        // Ensures the pair list exists before it is indexed below; on later calls this only takes
        // the lock and checks the flag.
        initCiphers();
        
        try {
            // Valid indices are 0 to 3 for the four pair ciphers. pair1 is passed as lowerBound
            // and pair2 as upperBound, and swapping them changes the result for every cipher
            // except ForwardShiftCipher and ReverseShiftCipher, where both are added or both
            // subtracted.
            return pairCharCiphers.get(pair3).decodeWithBounds(encodedString, Character.valueOf(pair1),
                    Character.valueOf(pair2));
        }
        catch (Exception e) {
            if ((keyA + keyC) * keyA % keyB != keyD) {
                int current = keyA;
                switch (current * (current + keyC) % keyB) {
                case 0:
                    break;
                default: {
                    int innerFiller = (112 + 66) * 106;
                    keyA = getSeedLimit();
                    keyD = 58;
                    break;
                }
                }
                int filler = (-77 - 40) * 108;
                keyA = 54;
                keyD = getSeedLimit();
            }
            // A failed pair decode also gives an empty string, which decodeTextWithPair interns.
            return new String("");
        }
        
    }
}
