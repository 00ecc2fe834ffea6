/*
 * Models one command for an applet on a fixed buffer that the APDU owns. The constructor copies in
 * the header, and the runtime's dispatcher supplies the data and takes the response bytes.
 * getBuffer returns that same array, so applets read and write in place.
 */
package javacard.framework;

import app.keys.AppletRuntime;

/**
 * The command an applet processes. Its buffer holds the header (CLA, INS, P1, P2, Lc) from the
 * start; setIncomingAndReceive brings in the command data after it, and setOutgoingAndSend hands
 * buffer bytes to the response that the runtime returns.
 */
public final class APDU {

  /** Header and Lc (5 bytes) and up to 255 data bytes, or 256 response bytes with the status. */
  private static final short BUFFER_LENGTH = 261;
  private static final short HEADER_LENGTH = 5;

  private final byte[] buffer = new byte[BUFFER_LENGTH];

  public APDU(byte[] command) {
    // Only the first five bytes are copied, and a command shorter than that throws here.
    System.arraycopy(command, 0, buffer, 0, HEADER_LENGTH);
  }

  /**
   * The card runtime here has one transport, so the protocol changes nothing.
   */
  public static void setProtocol(byte protocol) {
  }

  public byte[] getBuffer() {
    return buffer;
  }

  /**
   * Reads the command data into the buffer at offset 5 and returns its length (Lc).
   */
  public short setIncomingAndReceive() {
    // The data lands right after the header, so an applet reads it at offset 5.
    return AppletRuntime.getDispatcher().copyApduOutput(buffer, HEADER_LENGTH);
  }

  /**
   * Sends length bytes of the buffer from offset as response data.
   */
  public void setOutgoingAndSend(short offset, short length) {
    AppletRuntime.getDispatcher().appendToResponse(buffer, offset, length);
  }
}
