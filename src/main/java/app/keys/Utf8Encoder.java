/*
 * Declares a code-point range encoder by its size, its byte and char values per point, and a
 * membership test. forCodePoint never reads its argument and always throws
 * UnsupportedOperationException, so no instance comes from it.
 */
package app.keys;

/**
 * The code point ranges that StringCipher's hidden strings are written in (Compact11BitCodec,
 * Compact21BitCodec). This project decodes no hidden string (see README), so forCodePoint refuses
 * every code point: an empty encoded text still gives "", and any other fails, which StringCipher
 * turns into "".
 */
public abstract class Utf8Encoder {

    public static Utf8Encoder forCodePoint(int codePoint) {
        throw new UnsupportedOperationException("Hidden strings are not decoded");
    }

    /**
     * The number of code points in the range.
     */
    public abstract int getByteCount();

    public abstract int encodeByte(int codePoint);

    public abstract int encodeChar(int codePoint);

    public abstract boolean canEncode(int codePoint);
}
