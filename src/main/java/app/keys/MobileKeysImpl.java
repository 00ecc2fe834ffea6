/*
 * Implements the mobile keys facade. Each public call either wraps a collaborator (session
 * manager, key lister, endpoint info source) and turns any failure into a MobileKeysException, or
 * builds tasks and hands them as one CombinedTask to the task scheduler, which reports back
 * through the caller's MobileKeysCallback. Startup, setup and update first read endpoint info; a
 * corrupt vault yields null and leads to vault reset or endpoint initialization instead of the
 * normal flow. The pending-operations queue, shared with setup and session tasks, decides together
 * with personalization whether setup counts as complete. While the scheduler is active, OTP calls
 * are refused.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysListener;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.commands.Commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the Mobile Keys API component. This is the main entry point for
 * managing mobile keys and for opening card and reader sessions.
 */
public class MobileKeysImpl implements MobileKeys, ChannelProvider {

    private static final Logger LOG = LoggerFactory
            .getLogger(MobileKeysImpl.class);

    /**
     * Opens Seos and reader sessions and owns the vault; OTP generation, key toggling, key
     * uninstall and vault removal all go through it.
     */
    private final SeosSessionManager sessionManager;
    /**
     * Runs submitted tasks; its isActive state is what checkNotBusy treats as busy.
     */
    private final TaskScheduler taskScheduler;
    private final ApiConfiguration configuration;
    private final CardEventListener eventDispatcher;
    private final SessionFactory sessionFactory;

    /**
     * The only collaborator this class builds itself, in the constructor; scheduleReadback starts
     * it unconditionally, while startup and update start it only if idle.
     */
    private final SessionConnector readbackManager;
    private final ReaderSettings endpointStore;

    /**
     * Shared with setup and session tasks; its emptiness is half of isSetupComplete, and clearKeys
     * empties it.
     */
    private final Queue<PendingRequest> pendingOperations;
    private final HttpClient httpClient;
    private final SessionKeyLister keyListSource;
    private final EndpointInfoProvider endpointInfoSource;

    /**
     * Set only after a successful environment report, so the report happens at most once per
     * instance, and a failed attempt is retried on the next startup.
     */
    private boolean environmentReported = false;

    public MobileKeysImpl(SeosSessionManager sessionManager,
            TaskScheduler taskScheduler, ApiConfiguration cfg,
            Queue<PendingRequest> pendingOpQueue,
            CardEventListener eventDispatcher, ReaderSettings endpointStore,
            ConnectionGate connectionGate,
            SessionFactory sessionFactory, SessionKeyLister keyListSource,
            EndpointInfoProvider endpointInfoSource,
            HttpClient httpClient) {

        this.sessionManager = sessionManager;
        this.taskScheduler = taskScheduler;
        this.configuration = cfg;

        this.pendingOperations = pendingOpQueue;
        this.endpointStore = endpointStore;

        this.eventDispatcher = eventDispatcher;
        this.sessionFactory = sessionFactory;
        this.httpClient = httpClient;

        // The connection gate is used only here, to build the readback connector.
        this.readbackManager = new SessionConnector(taskScheduler,
                connectionGate, sessionManager);
        this.keyListSource = keyListSource;
        this.endpointInfoSource = endpointInfoSource;
    }

    /**
     * Treats null and "" alike; endpointUpdate uses it to reject an endpoint missing its Seos id
     * or download URL.
     */
    private static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    @Override
    public Session openSeosAccessApiSession(SessionParameters params)
            throws MobileKeysException {
        try {
            // Every failure goes through wrapAsMobileKeysException, so callers only ever see
            // MobileKeysException; one that is already a MobileKeysException passes through
            // unchanged.
            return sessionManager.openSession(params);
        } catch (Exception e) {
            throw wrapAsMobileKeysException(e);
        }
    }

    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        try {
            // Opens the reader session on the Seos applet AID supplied by the same session
            // manager.
            return sessionManager.openReaderSession(
                    sessionManager.getSeosAppletAid(), true);
        } catch (Exception e) {
            throw wrapAsMobileKeysException(e);
        }
    }

    @Override
    public void scheduleReadback() {
        readbackManager.start();
    }

    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        try {
            return keyListSource.listKeys();
        } catch (Exception e) {
            throw wrapAsMobileKeysException(e);
        }
    }

    @Override
    public EndpointInfo getEndpointInfo() throws MobileKeysException {
        try {
            return endpointInfoSource.getEndpointInfo();
        } catch (Exception e) {
            throw wrapAsMobileKeysException(e);
        }
    }

    // Returns null when the vault is corrupt.
    private EndpointInfo getEndpointInfoOrNull() throws MobileKeysException {
        try {
            return getEndpointInfo();
        } catch (MobileKeysException e) {
            // Only VAULT_CORRUPT becomes null; every other error code is rethrown, so callers can
            // read null as meaning exactly a corrupt vault.
            if (e.getErrorCode() == MobileKeysApiErrorCode.VAULT_CORRUPT) {
                return null;
            } else {
                throw e;
            }
        }
    }

    private void reportStartupPhase(boolean b) {
        // Reports a vault-corruption status whose STARTUP_PHASE attribute carries the flag; both
        // callers pass false just before submitting endpoint initialization.
        FileSystemProtectionError fsProtectionStatus = new FileSystemProtectionError(
                FileSystemProtectionError.ProtectionErrorCode.VAULT_CORRUPTION);
        fsProtectionStatus.getAttributes().put("STARTUP_PHASE", b);
        this.eventDispatcher.reportStatus(fsProtectionStatus);
    }

    @Override
    public void applicationStartup(MobileKeysCallback callback,
            ApplicationProperty... extraProperties) {
        try {
            // Runs first and swallows its own errors, so a failed environment report never stops
            // startup.
            notifyEnvironment(eventDispatcher);
            EndpointInfo endpointInfo = getEndpointInfoOrNull();
            if (endpointInfo != null) {
                List tasks = new ArrayList();
                // For a personalized endpoint, three tasks share one SessionContext and run as a
                // single CombinedTask in list order: default session handling, the factory-built
                // session task, then the properties update.
                if (endpointInfo.isPersonalized()) {
                    SessionContext sessionContext = new SessionContext(
                            endpointInfo, endpointStore,
                            configuration, sessionManager);

                    tasks.add(new DefaultSessionFactory(callback,
                            eventDispatcher, endpointStore));
                    tasks.add(
                            sessionFactory.createSession(
                                    callback, httpClient,
                                    sessionContext,
                                    endpointStore,
                                    pendingOperations,
                                    Arrays.asList(extraProperties)));

                    tasks.add(
                            new PropertiesUpdater(
                                    httpClient,
                                    callback,
                                    sessionContext,
                                    extraProperties));

                    submitTask(new CombinedTask(tasks));
                } else {
                    // An unpersonalized endpoint has nothing to start: the callback completes at
                    // once and the return skips startIfIdle, so readback is not started on this
                    // path.
                    callback.handleMobileKeysTransactionCompleted();
                    return;
                }
            } else {
                // Corrupt vault: a status report, then an initialization task; readback is still
                // started below.
                reportStartupPhase(false);
                initEndpoint(callback);
            }

            // Reached after either submitting branch; the connector starts only if it is not
            // already running.
            this.readbackManager.startIfIdle();
        } catch (ApiException e) {
            // ApiException is converted first; a MobileKeysException reaches the callback as is.
            callback.handleMobileKeysTransactionFailed(toMobileKeysException(e));
        } catch (MobileKeysException e) {
            callback.handleMobileKeysTransactionFailed(e);
        }
    }

    @Override
    public void endpointSetup(MobileKeysCallback callback, String invitationCode,
            ApplicationProperty... extraProperties) {

        try {
            // Personalization events are reported before any check, so they go out even when the
            // invitation code is rejected just after.
            clearPersonalizationStatus();
            // Only the code's format is checked here; a malformed code fails with
            // UNKNOWN_INVITATION_CODE before any stored state is touched.
            if (!InvitationCode.validateCodeFormat(invitationCode)) {
                throw new ApiException(
                        InternalErrorCode.UNKNOWN_INVITATION_CODE);
            }

            EndpointInfo endpoint = getEndpointInfoOrNull();
            // A corrupt vault is removed and endpoint info read again through getEndpointInfo, so
            // a second failure is thrown to the catch rather than turned into null.
            if (endpoint == null) {
                resetKeyStore();
                endpoint = getEndpointInfo();
            }

            // Existing keys are wiped only when setup is not already complete and the invitation
            // code differs from the last stored invitation code.
            if (!isSetupComplete(endpoint) && !invitationCode.equals(endpointStore.getLastInvitationCode())) {
                // Example: endpoint not personalized (or operations still pending), stored code
                // "A", new code "B" gives uninstall plus queue clear; retrying with "A" keeps
                // keys, and a complete setup keeps keys whatever code is given.
                clearKeys();
            }

            // Stored only after the wipe decision, so the comparison above always sees the
            // previous code.
            endpointStore.setLastInvitationCode(invitationCode);

            Environment env;
            // With no configured environment it is derived from the invitation code; with one, the
            // code is checked against that environment instead.
            if (configuration.environment() == null) {
                env = TransportEnvironment.fromInvitationCode(invitationCode);
            } else {
                env = configuration.environment();

                TransportEnvironment.checkInvitationCode(env, invitationCode);
            }

            // The chosen environment is checked against the endpoint before any task is built, so
            // a failure here submits nothing.
            TransportEnvironment.checkPersonalized(env, endpoint);

            List tasks = new ArrayList();

            // Same first task as in applicationStartup, followed by the setup executor in one
            // CombinedTask.
            tasks.add(new DefaultSessionFactory(callback, eventDispatcher, endpointStore));

            tasks.add(
                    new SetupExecutor(pendingOperations, env,
                            httpClient, invitationCode, callback,
                            new SessionContext(endpoint, endpointStore,
                                    configuration, sessionManager),
                            eventDispatcher, endpointStore,
                            extraProperties));

            submitTask(new CombinedTask(tasks));
        } catch (ApiException e) {
            // Both catch branches report a PersonalizationFailure before failing the callback; any
            // other exception is first wrapped as UNKNOWN_ERROR so both paths report the same
            // kind.
            MobileKeysException mke = toMobileKeysException(e);
            reportFailure(e);
            callback.handleMobileKeysTransactionFailed(mke);
        } catch (Exception e) {
            ApiException ape = toApiException(e);
            reportFailure(ape);
            callback.handleMobileKeysTransactionFailed(toMobileKeysException(ape));
        }
    }

    @Override
    public void unregisterEndpoint(MobileKeysCallback callback) {
        try {
            // startUnregister reads endpoint info without the corrupt-vault fallback, so
            // VAULT_CORRUPT reaches the callback as a failure.
            startUnregister(callback);
        } catch (MobileKeysException e) {
            callback.handleMobileKeysTransactionFailed(e);
        }
    }

    private void resetKeyStore() {
        sessionManager.removeVault();
    }

    private void startUnregister(MobileKeysCallback callback) throws MobileKeysException {
        EndpointInfo ei = getEndpointInfo();

        // URL and Seos id go to DeleteKeyCommand without the emptiness checks that endpointUpdate
        // applies.
        String url = ei.getDirectDownloadURL();
        String seosId = ei.getSeosId();

        submitTask(
                new DeleteKeyCommand(url, seosId, endpointStore, httpClient, sessionManager, callback, eventDispatcher));
    }

    @Override
    public void endpointUpdate(MobileKeysCallback callback) {
        try {
            EndpointInfo endpointInfo = getEndpointInfoOrNull();
            if (endpointInfo != null) {
                // An unpersonalized endpoint fails with ENDPOINT_NOT_SETUP, and a personalized one
                // missing its Seos id or URL with INTERNAL_ERROR, both before any task is built.
                if (!endpointInfo.isPersonalized()) {
                    throw new ApiException(InternalErrorCode.ENDPOINT_NOT_SETUP);
                }

                if (isNullOrEmpty(endpointInfo.getSeosId())
                        || isNullOrEmpty(endpointInfo.getDirectDownloadURL())) {
                    throw new ApiException(InternalErrorCode.INTERNAL_ERROR);
                }

                List tasks = new ArrayList();

                String url = endpointInfo.getDirectDownloadURL();
                String seosId = endpointInfo.getSeosId();

                EndpointUpdateTask updateTask
                        = new EndpointUpdateTask(url, seosId, endpointStore, httpClient, sessionManager, callback, eventDispatcher);

                tasks.add(updateTask);

                // The single update task is still wrapped in a CombinedTask, as in the other
                // submitting flows.
                submitTask(new CombinedTask(tasks));
            } else {
                // Same corrupt-vault path as in applicationStartup.
                reportStartupPhase(false);
                initEndpoint(callback);
            }

            this.readbackManager.startIfIdle();
        } catch (ApiException e) {
            callback.handleMobileKeysTransactionFailed(toMobileKeysException(e));
        } catch (MobileKeysException e) {
            callback.handleMobileKeysTransactionFailed(e);
        }
    }

    @Override
    public boolean isEndpointSetupComplete() throws MobileKeysException {
        // Unlike startup and setup, a corrupt vault is not turned into null here; it is thrown to
        // the caller.
        EndpointInfo endpoint = getEndpointInfo();
        return isSetupComplete(endpoint);
    }

    @Override
    public String generateOtp(MobileKey key) throws MobileKeysException {
        try {
            // Fails fast with SDK_BUSY while the scheduler is active instead of waiting;
            // wrapAsMobileKeysException rethrows that error unchanged.
            checkNotBusy();
            return new OtpGenerator(sessionManager, key).getOtpValue();
        } catch (Exception e) {
            throw wrapAsMobileKeysException(e);
        }
    }

    @Override
    public long getOtpCounter(MobileKey key) throws MobileKeysException {
        try {
            checkNotBusy();
            return new OtpGenerator(sessionManager, key).getOtpCounter();
        } catch (Exception e) {
            throw wrapAsMobileKeysException(e);
        }
    }

    @Override
    public void activateKey(MobileKey key) throws MobileKeysException {
        toggleKey(key, true);
    }

    @Override
    public void deactivateKey(MobileKey key) throws MobileKeysException {
        toggleKey(key, false);
    }

    private void toggleKey(MobileKey key, boolean enable)
            throws MobileKeysException {
        // Declared outside the try so the finally can close it whether execute succeeds or throws;
        // it stays null when opening fails, and there is nothing to close.
        Session session = null;

        try {
            session = openSeosAccessApiSession(ADMIN_SESSION_PARAMS);
            // Enables or disables the ADF named by the key's OID; ResultChecker checks the
            // response under the label "ToggleKey".
            ResultChecker
                    .check(
                            session.execute(Commands.enableDisableAdf(key.getIdentifier().oid(), enable)),
                            "ToggleKey");
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @Override
    public void addListener(MobileKeysListener listener) {
        // Listener registration is rejected; events reach callers through the CardEventListener
        // returned by getEventListener.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeListener(MobileKeysListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CardEventListener getEventListener() {
        return eventDispatcher;
    }

    private void clearKeys() {
        // Uninstalls with a null argument and empties the queue, after which isSetupComplete
        // depends only on personalization.
        this.sessionManager.uninstall(null);
        this.pendingOperations.clear();
    }

    private boolean isSetupComplete(EndpointInfo endpointInfo) {
        // Example: personalized with one queued operation gives false; personalized with an empty
        // queue gives true.
        return endpointInfo.isPersonalized() && this.pendingOperations.isEmpty();
    }

    private MobileKeysException toMobileKeysException(ApiException e) {
        // Keeps the error code, cause and status of the ApiException.
        return new MobileKeysException(e.getErrorCode(), e.getCause(),
                e.getErrorStatus());
    }

    private MobileKeysException wrapAsMobileKeysException(Exception e) {
        if (e instanceof MobileKeysException) {
            return (MobileKeysException) e;
        } else if (e instanceof ApiException) {
            return toMobileKeysException((ApiException) e);
        } else {
            // Anything that is neither kind becomes INTERNAL_ERROR with the original exception as
            // cause.
            return new MobileKeysException(
                    MobileKeysApiErrorCode.INTERNAL_ERROR, e);
        }
    }

    private ApiException toApiException(Exception e) {
        if (e instanceof ApiException) {
            return (ApiException) e;
        } else {
            // Keeps an ApiException as is; anything else becomes UNKNOWN_ERROR with the original
            // as cause.
            return new ApiException(InternalErrorCode.UNKNOWN_ERROR, e);
        }
    }

    private void checkNotBusy() throws MobileKeysException {
        if (taskScheduler.isActive()) {
            throw new MobileKeysException(MobileKeysApiErrorCode.SDK_BUSY);
        }
    }

    /**
     * Passes whenIdle as false, so submitted tasks go through submit on the scheduler.
     */
    private void submitTask(Task task) throws ApiException {
        dispatchTask(task, false);
    }

    private void dispatchTask(Task task, boolean whenIdle)
            throws ApiException {

        // Scheduler failures are rethrown as ApiException so the callers' ApiException catch
        // blocks handle them and fail the callback.
        try {
            if (whenIdle) {
                taskScheduler.submitWhenIdle(task);
            } else {
                taskScheduler.submit(task);
            }
        } catch (Exception e) {
            throw toApiException(e);
        }
    }

    private void clearPersonalizationStatus() {
        // Reports both personalization event types to reset status; skipped when no dispatcher was
        // supplied.
        if (eventDispatcher != null) {
            eventDispatcher.reportEvent(CardEvent.EventType.PERSONALIZATION);
            eventDispatcher.reportEvent(CardEvent.EventType.PERSONALIZATION_FAILED);
        }
    }

    private void reportFailure(ApiException e) {
        if (eventDispatcher != null) {
            eventDispatcher.reportStatus(new PersonalizationFailure(e));
        }
    }

    private void notifyEnvironment(CardEventListener channel) {
        try {
            EndpointInfo ei = getEndpointInfo();
            if (ei.isPersonalized()) {
                // The environment is looked up by the server's display name, and its name with the
                // key count is sent once through reportError; any exception, including one from
                // listing keys, is swallowed and leaves the flag unset.
                Environment env = TransportEnvironment.fromDisplayName(ei.getServer());
                int numKeys = this.listMobileKeys().size();

                if (!environmentReported) {
                    channel.reportError(env.displayName(), numKeys);
                    environmentReported = true;
                }
            }
        } catch (Exception ignore) {
            // do nothing
        }
    }

    private void initEndpoint(MobileKeysCallback callback) {
        // Runs only when endpoint info could not be read because the vault was corrupt; the task
        // receives the caller's callback.
        submitTask(new EndpointInitTask(callback, sessionManager));
    }
}
