/*
 * Base class for card applets. Subclasses implement process for each command, and the default
 * select accepts selection. Registration and the selecting check are delegated to AppletRuntime.
 */
package javacard.framework;

import app.keys.AppletRuntime;

public abstract class Applet {

  protected Applet() {}

  public static void install(byte[] bArray, short bOffset, byte
bLength) throws ISOException {
      // The base install always fails with a function-not-supported status.
      ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
  }

  public abstract void process(APDU apdu) throws ISOException;

  public boolean select() {
    return true;
  }

  public void deselect() {}

  public Shareable getShareableInterfaceObject(AID client, byte
parameter) {
    return null;
  }

  protected final void register() throws SystemException {
    AppletRuntime.registerApplet(this);
  }

  protected final void register(byte[] buffer, short offset, byte
length) throws SystemException {
    // Only a length of 5 to 16 is accepted; anything else raises ILLEGAL_VALUE before
    // AppletRuntime is called.
    if (length < 5 || length > 16) {
      SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    }
    AppletRuntime.registerApplet(this, buffer, offset, length);
  }

  protected final boolean selectingApplet() {
    return AppletRuntime.isSelectingApplet(this);
  }
}
