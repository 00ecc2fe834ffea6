/*
 * Gives access to the card session and the applet dispatcher, and to the card's transaction,
 * context and flag state.
 */
package app.keys;

public interface CardState {

    CardSession getCardSession();

    AppletDispatcher getDispatcher();

    void beginTransaction();

    void endTransaction();

    void resetTransaction();

    byte isTransactionActive();

    void releaseContext();

    void setFlags(byte value);

    byte getFlags();
}
