/*
 * Raised with IN_PROGRESS or NOT_IN_PROGRESS as its reason. Being unchecked, it ends the command
 * unless caught.
 */
package javacard.framework;

/**
 * A transaction begun inside another one, or committed when none is open.
 */
public class TransactionException extends CardRuntimeException {

  public static final short IN_PROGRESS = 1;
  public static final short NOT_IN_PROGRESS = 2;

  public TransactionException(short reason) {
    super(reason);
  }

  public static void throwIt(short reason) throws TransactionException {
    throw new TransactionException(reason);
  }
}
