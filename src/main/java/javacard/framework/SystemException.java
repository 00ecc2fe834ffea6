/*
 * Defines reason codes 1 and 4 for runtime failures; throwIt builds and throws in one call.
 */
package javacard.framework;

/**
 * A failure of the card runtime: a bad value or an AID that is not (or already) registered.
 */
public class SystemException extends CardRuntimeException {

  public static final short ILLEGAL_VALUE = 1;
  public static final short ILLEGAL_AID = 4;

  public SystemException(short reason) {
    super(reason);
  }

  public static void throwIt(short reason) throws SystemException {
    throw new SystemException(reason);
  }
}
