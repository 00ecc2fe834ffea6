/*
 * Static helpers on byte arrays at short offsets. Each writer returns the offset just past what it
 * wrote, so calls can be chained to fill a buffer.
 */
package javacard.framework;

/**
 * Byte array helpers of the card. Transactions only mark their bounds here (see JCSystem), so
 * the atomic and non-atomic forms copy alike.
 */
public final class Util {

  private Util() {}

  /**
   * Copies length bytes and returns destOff + length.
   */
  public static short arrayCopy(byte[] src, short srcOff, byte[] dest, short destOff,
      short length) {
    return arrayCopyNonAtomic(src, srcOff, dest, destOff, length);
  }

  public static short arrayCopyNonAtomic(byte[] src, short srcOff, byte[] dest, short destOff,
      short length) {
    System.arraycopy(src, srcOff, dest, destOff, length);
    // System.arraycopy copies overlapping ranges as if through a temporary array, so shifting
    // bytes within one buffer works.
    return (short) (destOff + length);
  }

  /**
   * Sets length bytes to value and returns bOff + length.
   */
  public static short arrayFillNonAtomic(byte[] bArray, short bOff, short length, byte value) {
    // A negative length makes the end index fall below the start, and Arrays.fill then throws.
    java.util.Arrays.fill(bArray, bOff, bOff + length, value);
    return (short) (bOff + length);
  }

  /**
   * Compares the bytes as unsigned values: 0 when equal, -1 when src is smaller, else 1.
   */
  public static byte arrayCompare(byte[] src, short srcOff, byte[] dest, short destOff,
      short length) {
    for (int i = 0; i < length; i++) {
      // The masks make the bytes unsigned, so 0x80 against 0x7F gives 1, not -1.
      int difference = (src[srcOff + i] & 0xff) - (dest[destOff + i] & 0xff);
      if (difference != 0) {
        return (byte) (difference < 0 ? -1 : 1);
      }
    }
    return 0;
  }

  /**
   * The big-endian short at bOff.
   */
  public static short getShort(byte[] bArray, short bOff) {
    // The high byte keeps its sign, and the short cast absorbs it: FF 01 gives (short) 0xFF01.
    return (short) ((bArray[bOff] << 8) | (bArray[bOff + 1] & 0xff));
  }

  /**
   * Writes sValue big-endian at bOff and returns bOff + 2.
   */
  public static short setShort(byte[] bArray, short bOff, short sValue) {
    bArray[bOff] = (byte) (sValue >> 8);
    bArray[bOff + 1] = (byte) sValue;
    return (short) (bOff + 2);
  }
}
