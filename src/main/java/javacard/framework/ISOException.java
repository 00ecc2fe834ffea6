/*
 * Lets card code end a command with a chosen status word, e.g. throwIt(ISO7816.SW_WRONG_DATA).
 */
package javacard.framework;

/**
 * Carries an ISO 7816 status word as its reason.
 */
public class ISOException extends CardRuntimeException {

  public ISOException(short sw) {
    super(sw);
  }

  public static void throwIt(short sw) throws ISOException {
    throw new ISOException(sw);
  }
}
