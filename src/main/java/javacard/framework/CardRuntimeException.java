/*
 * Base of the card's unchecked exceptions. Subclasses only add their reason codes, and throwIt
 * builds and throws in one call.
 */
package javacard.framework;

/**
 * An unchecked card exception with a reason code. The runtime answers a command that ends in one
 * with the reason as status word.
 */
public class CardRuntimeException extends RuntimeException {

  private final short reason;

  public CardRuntimeException(short reason) {
    this.reason = reason;
  }

  public short getReason() {
    return reason;
  }

  public static void throwIt(short reason) throws CardRuntimeException {
    throw new CardRuntimeException(reason);
  }
}
