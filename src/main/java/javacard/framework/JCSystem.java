/*
 * Static entry points that forward transient-memory and transaction calls to the shared card state
 * of AppletRuntime; no state is held here. beginTransaction and commitTransaction must pair, and a
 * mismatch surfaces as a TransactionException.
 */
package javacard.framework;

import app.keys.AppletRuntime;

/**
 * The card system calls: transient memory and transactions, kept in the runtime's card state.
 */
public final class JCSystem {

  /** Transient memory cleared on reset: here when an applet is selected by its AID. */
  public static final byte CLEAR_ON_RESET = 1;
  /** Transient memory cleared when the applet is deselected. */
  public static final byte CLEAR_ON_DESELECT = 2;

  /** Java Card API 3.0.4, major version in the high byte. */
  private static final short API_VERSION = 0x0304;

  /**
   * Private, so the class is used only through its static methods.
   */
  private JCSystem() {}

  public static byte[] makeTransientByteArray(short length, byte event) {
    // The card session owns the array and clears it on the event given.
    return AppletRuntime.getCardState().getCardSession().makeTransientByteArray(length, event);
  }

  /**
   * Zeroes every transient array of the given event.
   */
  public static void eraseTransientArray(byte event) {
    AppletRuntime.getCardState().getCardSession().eraseTransientArrays(event);
  }

  public static void beginTransaction() throws TransactionException {
    AppletRuntime.getCardState().beginTransaction();
  }

  public static void commitTransaction() throws TransactionException {
    // Commit maps to endTransaction of the card state.
    AppletRuntime.getCardState().endTransaction();
  }

  /**
   * 1 while a transaction is open, else 0.
   */
  public static byte getTransactionDepth() {
    return AppletRuntime.getCardState().isTransactionActive();
  }

  /**
   * Unreferenced card objects are reclaimed by the Java garbage collector, so there is nothing
   * to request.
   */
  public static void requestObjectDeletion() {}

  public static short getVersion() {
    return API_VERSION;
  }
}
