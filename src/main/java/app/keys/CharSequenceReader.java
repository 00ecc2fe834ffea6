/*
 * Walks a string one Unicode code point at a time; call hasNext before each nextChar.
 */
package app.keys;

/**
 * Reads a text code point by code point.
 */
public class CharSequenceReader {

    private final String text;
    private int index;

    public CharSequenceReader(String text) {
        this.text = text;
    }

    public boolean hasNext() {
        return index < text.length();
    }

    public int nextChar() {
        int codePoint = text.codePointAt(index);
        // A surrogate pair takes two chars, so an emoji moves index by 2. Past the end,
        // codePointAt throws.
        index += Character.charCount(codePoint);
        return codePoint;
    }
}
