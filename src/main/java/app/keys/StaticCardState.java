/*
 * Keeps card state in static fields, so every instance shares one session, one dispatcher, one
 * transaction state and one flags byte across all threads. The session and dispatcher are created
 * on first request, and begin and end of a transaction must strictly alternate under the class
 * lock.
 */
package app.keys;

import javacard.framework.TransactionException;

/**
 * Card state held in static fields.
 */
public class StaticCardState implements CardState {

    private static CardSession session;
    private static AppletDispatcher dispatcher;
    /**
     * 0 means no transaction and 1 means one is active; beginTransaction and endTransaction toggle
     * it and throw TransactionException when called twice in a row.
     */
    private static byte transactionState;
    private static byte flags = 0;

    @Override
    public AppletDispatcher getDispatcher() {
        // Lazy creation under the class lock; the first caller creates the shared dispatcher
        // and later callers reuse it.
        synchronized (StaticCardState.class) {
            if (dispatcher == null) {
                dispatcher = new AppletDispatcher();
            }

            return dispatcher;
        }
    }

    /**
     * Same lazy pattern as getDispatcher: the first caller creates the shared session.
     */
    @Override
    public CardSession getCardSession() {
        synchronized (StaticCardState.class) {
            if (session == null) {
                session = new CardSession();
            }
            return session;
        }
    }

    @Override
    public void beginTransaction() {
        synchronized (StaticCardState.class) {
            // A second begin without an end throws IN_PROGRESS and leaves the state at 1.
            if (transactionState != 0) {
                TransactionException.throwIt(javacard.framework.TransactionException.IN_PROGRESS);
            }
            transactionState = 1;
        }
    }

    @Override
    public void endTransaction() {
        synchronized (StaticCardState.class) {
            if (transactionState == 0) {
                TransactionException.throwIt(javacard.framework.TransactionException.NOT_IN_PROGRESS);
            }
            transactionState = 0;
        }
    }

    /**
     * Unlike endTransaction, this never throws, even when no transaction is active.
     */
    @Override
    public void resetTransaction() {
        synchronized (StaticCardState.class) {
            transactionState = 0;
        }
    }

    /**
     * Returns the raw state byte, 0 or 1, not a boolean.
     */
    @Override
    public byte isTransactionActive() {
        synchronized (StaticCardState.class) {
            return transactionState;
        }
    }

    @Override
    public void releaseContext() {
        // Throws NullPointerException if getDispatcher has never been called; the dispatcher is
        // kept after clearing.
        dispatcher.clearTransientState();
    }


    @Override
    public void setFlags(byte value) {
        flags = value;
    }

    @Override
    public byte getFlags() {
        return flags;
    }
}
