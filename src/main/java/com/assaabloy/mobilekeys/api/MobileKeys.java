package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;

import java.util.List;

/**
 * Main interface for performing operation on the endpoint level.
 * Used for setting up the endpoint and for listing Mobile Keys.
 *
 *
 */
public interface MobileKeys {

    /**
     * Default SessionParameters for opening SeosAccess sessions towards the chip,
     * selecting the GDF with the {@link GenesisPrivacyKeyset}.
     */
    SessionParameters ADMIN_SESSION_PARAMS = new SessionParameters.Builder()
            .setSelection(Select.selectGdf())
            .setPrivacyKeyset(new GenesisPrivacyKeyset())
            .build();

    /**
     * Called by the application to initialize the SDK.
     * @param progressCallback to be notified on progress
     */
    void applicationStartup(MobileKeysCallback progressCallback, ApplicationProperty... appProperties);

    /**
     * Takes the same callback as the other endpoint operations for completion or failure.
     */
    void endpointUpdate(MobileKeysCallback progressCallback);

    /**
     * Setup the device as an endpoint.
     *
     * @param invitationCode code to use for the setup.
     *
     * @see MobileKeysCallback
     */
    void endpointSetup(MobileKeysCallback progressCallback, String invitationCode, ApplicationProperty... appProperties);

    /**
     * Unregisters the endpoint from the TSM.
     *
     * @param progressCallback callback for progress, error or completion
     */
    void unregisterEndpoint(MobileKeysCallback progressCallback);

    /**
     * Indicates if endpoint is fully setup and ready to use.
     *
     * @return true if endpoint is fully setup, false otherwise.
     * @throws MobileKeysException thrown if setup completeness couldn't be determined
     */
    boolean isEndpointSetupComplete() throws MobileKeysException;

    /**
     * Open an admin session.
     *
     * @param sessionParams use {@link MobileKeys#ADMIN_SESSION_PARAMS} (or create by yourself in order to set non-default {@link com.assaabloy.seos.access.Select})
     *
     * @return a newly opened session, for admin operations.
     *
     * @throws SessionException if the session could not be opened
     */
    Session openSeosAccessApiSession(SessionParameters sessionParams) throws MobileKeysException, SessionException;

    /**
     * Open a {@link ReaderSession} which may be used for communication with a
     * reader.
     *
     * @return a reader session
     */
    ReaderSession openReaderSession() throws MobileKeysException;

    /**
     * Schedule a readback operation to occur.
     */
    void scheduleReadback();

    /**
     * Lists all mobile keys.
     *
     * @return a list of all keys on the device.  Keys shall include INACTIVE keys.
     * @throws MobileKeysException thrown upon communication problems
     */
    List<MobileKey> listMobileKeys() throws MobileKeysException;

    /**
     * Obtain information about the endpoint in general.
     *
     * @return information about the endpoint
     * @throws MobileKeysException thrown upon communication problems
     */
    EndpointInfo getEndpointInfo() throws MobileKeysException;

    /**
     * Generate OTP for the given MobileKey.
     * <p>
     * Must only be called for MobileKeys supporting the FEATURE_OTP feature.
     *
     * @param mobileKey the mobile key to generate OTP for
     * @return the generated OTP as String
     * @throws MobileKeysException thrown in case of communication error with chip,
     * or when invoked for unsupported mobile key
     */
    String generateOtp(MobileKey mobileKey) throws MobileKeysException;

    /**
     * Obtains OTP counter value for the given MobileKey.
     * <p>
     * Must only be called for MobileKeys supporting the FEATURE_OTP feature.
     *
     * @param mobileKey the mobile key to get the OTP counter for
     * @return the counter value
     * @throws MobileKeysException thrown in case of communication error with chip,
     * or when invoked for unsupported mobile key
     */
    long getOtpCounter(MobileKey mobileKey) throws MobileKeysException;

    /**
     * Activates the given mobile key.
     *
     * @param mobileKey the mobile key to activate
     * @throws MobileKeysException In case it cannot be activated
     */
    void activateKey(MobileKey mobileKey) throws MobileKeysException;

    /**
     * Deactivates a mobile key that is already active.
     *
     * @param mobileKey the mobile key to deactivate
     * @throws MobileKeysException In case it cannot be deactivated
     */
    void deactivateKey(MobileKey mobileKey) throws MobileKeysException;

    /**
     * Add a {@link MobileKeysListener} to be notified of changes.
     * @param listener listener to add
     */
    void addListener(MobileKeysListener listener);

    /**
     * Remove a listener previously added by the {@link #addListener(MobileKeysListener)}
     * @param listener listener to remove
     */
    void removeListener(MobileKeysListener listener);

}
