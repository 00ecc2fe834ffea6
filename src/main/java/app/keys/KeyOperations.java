package app.keys;

public interface KeyOperations {

    CardSession getKeyInfo();

    AppletDispatcher openChannel();

    void beginTransaction();

    void endTransaction();

    void resetTransaction();

    byte isTransactionActive();

    void releaseContext();

    void setFlags(byte value);

    byte getFlags();
}
