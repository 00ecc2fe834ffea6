/*
 * Keeps option flags given as a hex string together with their binary expansion, computed once in
 * the constructor. Each hex character becomes exactly four bits, so the binary text is four times
 * as long as the hex text and keeps leading zeros.
 */
package com.assaabloy.mobilekeys.api;

public class EndpointOptionFlags {

    private final static int HEX_RADIX = 16;

    private final String optionFlags;
    private final String binaryRepresentation;

    public EndpointOptionFlags(String hexOptionFlags) {
        this.optionFlags = hexOptionFlags;
        final StringBuilder bits = new StringBuilder();
        for (int i = 0; i < hexOptionFlags.length(); i++) {
            // Parses one character at a time, so any length works. For example, "A3" gives nibbles
            // 10 and 3, binary "1010" and "11", and after padding "10100011". A non-hex character
            // throws NumberFormatException, and a null string throws NullPointerException at the
            // length call.
            int nibble = Integer.valueOf(hexOptionFlags.substring(i,i+1), HEX_RADIX);
            String word = Integer.toBinaryString(nibble);
            String paddedWord = leftPad(word, '0', 4);
            bits.append(paddedWord);
        }
        this.binaryRepresentation = bits.toString();
    }

    public String hexRepresentation() {
        return optionFlags;
    }

    public String binaryRepresentation() {
        return binaryRepresentation;
    }

    private String leftPad(String word, char paddingCharacter, int minimumLength) {
        if (word.length() >= minimumLength) {
            return word;
        }
        StringBuilder padding = new StringBuilder();
        for (int i = 0; i < minimumLength - word.length(); i++) {
            padding.append(paddingCharacter);
        }
        padding.append(word);
        return padding.toString();
    }

    @Override
    public String toString() {
        return "EndpointOptionFlags{" +
                "optionFlags='" + optionFlags + '\'' +
                ", binaryRepresentation='" + binaryRepresentation + '\'' +
                '}';
    }
}
