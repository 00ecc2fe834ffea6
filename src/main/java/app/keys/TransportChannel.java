package app.keys;

/**
 * Link that carries session bytes: read buffer, encryption, connection and ready state, MTU and
 * address.
 */
public interface TransportChannel {

    byte[] getReadBuffer();

    void reset();

    byte[] encrypt(byte[] data);

    boolean isConnected();

    boolean isReady();

    int getMtu();

    String getAddress();

}
