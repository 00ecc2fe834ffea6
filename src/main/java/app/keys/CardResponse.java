package app.keys;

/**
 * A response with its payload and header fields.
 */
public interface CardResponse {
    /**
     * A response with its payload and header fields; getLength is kept separately from the
     * payload.
     */
    byte[] getPayload();

    /**
     * The length of the payload
     */
    short getLength();

    /**
     * The command code
     */
    byte getCommandCode();

    /**
     * The key type
     */
    byte getKeyType();

    /**
     * The status byte
     */
    byte getStatusByte();

    /**
     * The P2 byte
     */
    byte getP2();

    /**
     * The maximum frame size
     */
    int getMaxFrameSize();
}
