package app.keys;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

/**
 * Stand-in for the on-device card's own application, which SeosApplet installs on the Java Card
 * runtime. That application is a device's firmware and is not part of this project. This one
 * registers under the AID it is installed with, answers SELECT with 9000 and every other command
 * with SW_INS_NOT_SUPPORTED (6D00).
 */
public class SecureChannelApplet extends Applet {

    public static void createApplet(byte[] parameters, short offset, byte length) {
        new SecureChannelApplet().register();
    }

    @Override
    public void process(APDU apdu) {
        if (selectingApplet()) {
            return;
        }
        ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
    }
}
