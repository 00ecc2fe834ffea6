package app.keys;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.JCSystem;
import javacard.framework.SystemException;

/**
 * Manages applets in the Java Card runtime: registration, installation,
 * selection and lookup.
 */
public class JavaCardAppletManager implements AppletManagerApi {




    public JavaCardAppletManager() {
        JCSystem.getVersion();
    }

    public JavaCardAppletManager(byte protocol) {
        this();
        APDU.setProtocol(protocol);
    }

    /**
     * Rejects a null handler before anything is registered, so the runtime never holds an AID
     * without a handler.
     */
    private AID registerApplet(AID aid, AppletInstaller h) throws SystemException {
        if (h == null) {
            SystemException.throwIt(SystemException.ILLEGAL_VALUE);
        }
        final AppletRuntime runtime = AppletRuntime.getInstance();
        runtime.register(aid, h);
        return aid;
    }

    /**
     * Selects the new AID just long enough to pass it the install parameters, then restores the
     * selection that was active before.
     */
    private AID installApplet(AID aid, byte[] buffer, short offset, byte length) throws RuntimeException {
        final AppletRuntime runtime = AppletRuntime.getInstance();
        final AID previousAid = runtime.getSelectedAid();
        try {
            runtime.selectAid(aid);
            final AppletInstaller h = runtime.getResponseHandler(aid);
            if (h == null) {
                SystemException.throwIt(SystemException.ILLEGAL_AID);
            }
            h.install(buffer, offset, length);
        } catch (Exception e) {
            throw (e instanceof SystemException) ? new RuntimeException(
                            "CreateApplet failed - message:"
                                    + e.getMessage() + ", cause: "
                                    + e.getCause() + " Javacard reason: "
                                    + ((SystemException) e).getReason()
                    ) : new RuntimeException(
                            "CreateApplet failed - message:"
                                    + e.getMessage() + ", cause: "
                                    + e.getCause()
                    );
        } finally {
            // Runs on both success and failure, so a failed install never leaves the new applet
            // selected.
            runtime.selectAid(previousAid);
        }
        return aid;
    }

    /**
     * Creates an applet with specified applet installer.
     *
     * @param aid AID of package/applet
     * @param rsp The applet installer used to communicate with applet
     * @return the AID
     * @throws SystemException if the applet installer is null
     */
    @Override
    public AID createApplet(AID aid, AppletInstaller rsp) throws SystemException {
        // An empty buffer with offset 0 and length 0 installs the applet with no parameters.
        return createAppletWithParams(aid, rsp, new byte[0], (short) 0, (byte) 0);
    }

    /**
     * Creates an applet, install with some parameters.
     *
     * @param aid AID of package/applet
     * @param rsp The applet installer used to communicate with applet
     * @param buffer byte array used to transport parameters
     * @param offset start position of a byte array that contains parameters
     * @param length length of parameter bytes
     * @return the AID
     * @throws SystemException if the applet installer is null
     */
    @Override
    public AID createAppletWithParams(AID aid, AppletInstaller rsp, byte[] buffer, short offset, byte length)
            throws SystemException {
        // Registration must come first: installApplet looks up the handler that this call
        // registers and fails with ILLEGAL_AID if it is not there.
        registerApplet(aid, rsp);
        return installApplet(aid, buffer, offset, length);
    }

    /**
     * Queries status of specified AID
     *
     * @param aid AID of package/applet
     * @return the AppletState of the AID
     * @throws SystemException
     */
    @Override
    public AppletState selectApplet(AID aid) throws SystemException {
        return AppletRuntime.selectApplet(aid);
    }

    /**
     * Queries AppletState of an AppletSelector object
     *
     * @param selector AppletSelector object
     * @return AppletState corresponds to an AppletSelector
     */
    @Override
    public AppletState sendCommand(AppletSelector selector) {
        return AppletRuntime.sendCommand(selector);
    }

    /**
     * Queries AppletState of an AppletSelector object
     *
     * @param selector AppletSelector object
     * @return AppletState available for the specified AppletSelector
     * @throws SystemException
     */
    @Override
    public AppletState sendCommandOrThrow(AppletSelector selector) throws SystemException {
        return AppletRuntime.sendCommandOrThrow(selector);
    }

    @Override
    public void deselectAll() {
        AppletRuntime.getInstance().deselectAll();
    }

    /**
     * Deselects all applets and shuts the runtime down.
     */
    @Override
    public void shutdown() {
        // Deselects before shutting down, so no applet is still selected when the runtime stops.
        deselectAll();
        AppletRuntime.getInstance().shutdown();
    }

    /**
     * Queries an AID object from an array of bytes.
     *
     * @param buffer byte array
     * @param offset start point of buffer
     * @param length number of bytes of the AID
     * @return the AID object
     */
    @Override
    public AID lookupAid(byte[] buffer, short offset, byte length) {
        return AppletRuntime.lookupAid(buffer, offset, length);
    }

    /**
     * Returns the applet registered under the given AID.
     * @param aid .
     * @return Applet object
     */
    @Override
    public Applet getApplet(AID aid) {
        final AppletRuntime runtime = AppletRuntime.getInstance();
        return runtime.getApplet(aid);

    }

    /**
     * Sets the runtime state.
     * @param state .
     */
    @Override
    public void setState(byte state) {
        AppletRuntime.setState(state);
    }

}
