/*
 * Lists what an applet manager offers over the card runtime: creating applets from an AID with an
 * installer, selecting them, sending commands in a returning and a throwing form, looking up AIDs,
 * and resetting the whole card.
 */
package app.keys;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.SystemException;

/**
 * Installs applets on the on-device card and sends them APDUs.
 */
public interface AppletManagerApi {

    AID createApplet(AID aid, AppletInstaller handler) throws SystemException;

    AID createAppletWithParams(AID aid, AppletInstaller handler, byte[] buffer, short offset, byte length)
            throws SystemException;

    AppletState selectApplet(AID aid) throws SystemException;

    AppletState sendCommand(AppletSelector selector);

    AppletState sendCommandOrThrow(AppletSelector selector) throws SystemException;

    void deselectAll();

    void shutdown();

    AID lookupAid(byte[] buffer, short offset, byte length);

    Applet getApplet(AID aid);

    void setState(byte state);
}
