/*
 * Gives each thread its own session, dispatcher, transaction state and flags byte through
 * ThreadLocal fields, so threads sharing one instance never see each other's values and no locking
 * is needed. Each value is created by its initialValue on that thread's first get. Every instance
 * builds its own ThreadLocals, so the state is also separate per instance.
 */
package app.keys;

import javacard.framework.TransactionException;

public class ThreadLocalCardState implements CardState {

    private ThreadLocal<CardSession> sessionLocal;
    private ThreadLocal<AppletDispatcher> dispatcherLocal;
    /**
     * Holds 0 or 1 for each thread, starting at 0; beginTransaction and endTransaction alternate
     * it.
     */
    private ThreadLocal<Byte> transactionLocal;
    private ThreadLocal<Byte> flagsLocal;

    public ThreadLocalCardState() {

        sessionLocal = new ThreadLocal<CardSession>() {

            @Override
            public CardSession initialValue() {
                return new CardSession();
            }
        };

        dispatcherLocal = new ThreadLocal<AppletDispatcher>() {

            @Override
            public AppletDispatcher initialValue() {
                return new AppletDispatcher();
            }
        };

        transactionLocal = new ThreadLocal<Byte>() {

            @Override
            public Byte initialValue() {
                return (byte) 0;
            }
        };

        flagsLocal = new ThreadLocal<Byte>() {

            @Override
            public Byte initialValue() {
                // The constant 0 is narrowed to byte and then boxed to Byte, which assignment
                // conversion allows for a constant in range.
                return 0;
            }
        };

    }

    @Override
    public AppletDispatcher getDispatcher() {
        return dispatcherLocal.get();
    }

    @Override
    public CardSession getCardSession() {
        return sessionLocal.get();
    }

    @Override
    public void beginTransaction() {
        // Each thread checks only its own state, so two threads can each have a transaction active
        // at the same time.
        if (transactionLocal.get().byteValue() != 0) {
            TransactionException.throwIt(javacard.framework.TransactionException.IN_PROGRESS);
        }
        transactionLocal.set((byte) 1);
    }

    @Override
    public void endTransaction() {
        if (transactionLocal.get().byteValue() == 0) {
            TransactionException.throwIt(javacard.framework.TransactionException.NOT_IN_PROGRESS);
        }
        transactionLocal.set((byte) 0);
    }

    @Override
    public void resetTransaction() {
        // Sets 0 for the calling thread only and never throws.
        transactionLocal.set((byte) 0);
    }

    @Override
    public byte isTransactionActive() {
        // Unboxes the Byte; initialValue ensures a thread that never set it reads 0, not null.
        return transactionLocal.get();
    }

    @Override
    public void releaseContext() {
        // get() here creates a fresh dispatcher if none exists; remove() makes the next
        // getDispatcher on this thread build a new one.
        dispatcherLocal.get().clearTransientState();
        dispatcherLocal.remove();
    }

    @Override
    public void setFlags(byte value) {
        // Affects only the calling thread; other threads keep their own value, 0 by default.
        flagsLocal.set(value);
    }

    @Override
    public byte getFlags() {
        return flagsLocal.get();
    }
}
