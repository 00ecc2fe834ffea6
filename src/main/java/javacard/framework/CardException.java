/*
 * Checked exception carrying a two-byte status word, kept in a transient array that is cleared on
 * reset.
 */
package javacard.framework;

public class CardException extends Exception {

  private byte[] theSw =
JCSystem.makeTransientByteArray((short)2,
JCSystem.CLEAR_ON_RESET);

  public CardException(short sw) {
    Util.setShort(theSw, (short)0, sw);
  }

  public short getReason() {
    return Util.getShort(theSw, (short)0);
  }

  public void setReason(short sw) {
    // Writes the high byte to index 0 and the low byte to index 1, the big-endian layout that
    // getReason reads back.
    Util.arrayFillNonAtomic(theSw, (short)0, (short)1,
(byte)(sw >>> 8));
    Util.arrayFillNonAtomic(theSw, (short)1, (short)1,
(byte)(sw >>> 0));
  }

  public static void throwIt(short sw) throws CardException {
    throw new CardException(sw);
  }
}
