/*
 * Carries one of five reason codes for a crypto failure, e.g. NO_SUCH_ALGORITHM from KeyBuilder
 * for any key type other than AES.
 */
package javacard.security;

import javacard.framework.CardRuntimeException;

/**
 * A failure of a cipher, checksum or key.
 */
public class CryptoException extends CardRuntimeException {

  public static final short ILLEGAL_VALUE = 1;
  public static final short UNINITIALIZED_KEY = 2;
  public static final short NO_SUCH_ALGORITHM = 3;
  public static final short INVALID_INIT = 4;
  public static final short ILLEGAL_USE = 5;

  public CryptoException(short reason) {
    super(reason);
  }

  public static void throwIt(short reason) {
    throw new CryptoException(reason);
  }
}
