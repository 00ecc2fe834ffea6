package app.keys;

/**
 * A command APDU with its payload and header fields.
 */
public interface CardCommand {
    /**
     * A command APDU with its payload and header fields; getLe is kept separately from the
     * payload.
     */
    byte[] getPayload();

    /**
     * The expected response length Le
     */
    short getLe();

    /**
     * The instruction byte INS
     */
    byte getIns();

    /**
     * The class byte CLA
     */
    byte getCla();

    /**
     * The P1 byte
     */
    byte getP1();

    /**
     * The P2 byte
     */
    byte getP2();

    /**
     * The command data length Lc
     */
    int getLc();
}
