package app.keys;

public interface KeyOperations {

    CardSession getKeyInfo();

    AppletDispatcher openChannel();

    byte getMode();

    byte getStatusCode();

    void setMode(byte currentMode);

    void finishSession();

    void closeSession();

    void refreshKeys();

    void releaseKeys();
}
