/*
 * Holds a copy of the identifier bytes and compares them with another AID or with a slice of a
 * buffer. Equality and hash rest only on the bytes, so an AID works as a map key.
 */
package javacard.framework;

import java.util.Arrays;

/**
 * An applet identifier: the registered application provider id followed by the proprietary
 * extension, 5 to 16 bytes in all. Two AIDs with the same bytes are equal.
 */
public final class AID {

  private final byte[] bytes;

  public AID(byte[] bArray, short offset, byte length) {
    bytes = new byte[length];
    // The copy keeps later changes to bArray from altering the AID.
    System.arraycopy(bArray, offset, bytes, 0, length);
  }

  /**
   * Copies the AID bytes to dest at offset and returns their number.
   */
  public byte getBytes(byte[] dest, short offset) {
    System.arraycopy(bytes, 0, dest, offset, bytes.length);
    return (byte) bytes.length;
  }

  public boolean equals(byte[] bArray, short offset, byte length) {
    // The length test comes first, so a slice of a different length is rejected without copying.
    return length == bytes.length
        && Arrays.equals(bytes, Arrays.copyOfRange(bArray, offset, offset + length));
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof AID && Arrays.equals(bytes, ((AID) other).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }
}
