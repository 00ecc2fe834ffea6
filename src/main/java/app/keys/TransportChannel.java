package app.keys;

/**
 * Link that carries session bytes: opening, transmission, connection and ready state, MTU and
 * address.
 */
public interface TransportChannel {

    byte[] open();

    void reset();

    byte[] transmit(byte[] apdu);

    boolean isConnected();

    boolean isReady();

    int getMtu();

    String getAddress();

}
