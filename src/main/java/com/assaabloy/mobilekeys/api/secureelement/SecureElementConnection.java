package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.ApduConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * A general interface of a connection to a physically (or virtually) existing secure element.
 * <p>
 * This interface extends the {@link ApduConnection} by holding an open / close state and keeping
 * track of other physical connection presence states (if present).
 * </p>
 * <p>
 * This interface is connector type independent, e.g., independent of NFC, USB-serial, bluetooth
 * connection or alike.
 * </p>
 */
public interface SecureElementConnection extends ApduConnection {

    /**
     * Tries to open the connection to the SecureElement
     */
    void open();

    /**
     * Closes the connection if able. Call may be ignored if the connection is already closed.
     */
    void close();

    /**
     * The connection may be regarded as open (or closed).
     * @return true if the connection is in open state, false if in closed state.
     */
    boolean isConnectionOpen();

    /**
     * Select the element in the SE. Is quite similar to sending the select command through an APDU connection, but
     * should also take into account:
     * 1. Possible negotiations about max APDU payload length and other relevant setting
     * 2. Possible errors and status code translation (SE specific status code vs the standard one for example)
     *
     * An other possibly relevant difference depending on implementation is that the select command
     * could be executed even if the connection has not been opened. If that is supported, then
     * the exit state will be the same as it was before.
     *
     * @param aid the SE application identifier.
     * @return the result if possible
     */
    ApduResult select(byte[] aid) throws IOException;

    /**
     * This is similar to the more basic select but in addition it keeps track of the SE select command in the sense
     * that if force is not set, it can make sure that the SE has not been deselected. If it is not possible to detect
     * if the SE has been deselected, an exception with an error code indication this must be thrown.
     *
     * @param aid the SE application identifier.
     * @param force if true then the SE will always be selected, else the selection will only be made if needed.
     * @return the result if possible
     */
    ApduResult select(byte[] aid, boolean force) throws IOException, ApiException;

    /**
     * Should use the same name as the SE model that is supporting this interface.
     * @return A name or description, or null if for some reason not set.
     */
    String getName();

    /**
     * Wipes the SE. The result says whether the wipe finished, failed, is unsupported, or is still
     * running asynchronously using the given parameters.
     */
    UninstallResult uninstall(AsynchronousUninstallParameters parameters)
            throws ApiException;

    enum UninstallResult {
        OK,            // SE wiped
        FAILED,        // SE failed to wipe
        NOT_SUPPORTED, // Wipe functionality not supported by SE
        ASYNCHRONOUS   // Wipe is happening asynchronously
    }

    /**
     * Remove a vault, i.e., any persistent form of the SE.
     * @return true if the vault was deleted
     */
    boolean removeVault();

    // From ApduConnection
    @Override
    ApduResult send(ApduCommand command) throws IOException;

    /**
     * Listeners are told through onSecureElementChange when the secure element changes.
     */
    void registerListener(SecureElementListener listener);

    void unregisterListener(SecureElementListener listener);
}
