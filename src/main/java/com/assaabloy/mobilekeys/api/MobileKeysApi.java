package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.internal.MobileKeysFactory;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.util.Queue;
import java.util.concurrent.Executor;

import keys.AsyncTaskRunner;
import app.keys.BleReaderConnectionController;
import app.keys.CardEventListener;
import app.keys.PendingRequest;
import app.keys.DeviceProperties;
import app.keys.EndpointInfoProvider;
import app.keys.EnvironmentRestClient;
import keys.EventManager;
import app.keys.MainThreadExecutor;
import app.keys.MobileKeysManager;
import keys.NetworkStateChecker;
import app.keys.PersistentCommandQueue;
import app.keys.ReaderHandlerFactory;
import app.keys.TaskScheduler;
import app.keys.SecureElementProvider;
import app.keys.SeosDeviceEligibility;
import app.keys.SeosSessionManager;
import app.keys.SessionKeyLister;

/**
 * API entry point into the Mobile Keys SDK.
 *
 */
public final class MobileKeysApi implements MobileKeysFactory {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile MobileKeysApi sInstance;

    private final Executor uiThreadExecutor;
    /**
     * Read under the instance lock in isInitialized; initialize itself does not take that lock.
     */
    private boolean initialized;
    private Context context;
    private ApiConfiguration apiConfiguration;
    private DeviceProperties deviceHelper;
    private ScanConfiguration scanConfiguration;
    private ReaderConnectionController readerConnectionController;

    private NetworkStateChecker networkStateChecker;
    private MobileKeys mobileKeys;
    private ReaderHandlerFactory migrateTaskFactory;

    private MobileKeysApi() {
        uiThreadExecutor = new MainThreadExecutor();
    }

    /**
     * @return single instance of {@link MobileKeysApi}
     */
    public static MobileKeysApi getInstance() {
        // The first check skips locking once the instance exists; the second stops two threads
        // from each creating one.
        if (sInstance == null) {
            // only synchronize if not already initialized
            synchronized (MobileKeysApi.class) {
                if (sInstance == null) {
                    sInstance = new MobileKeysApi();
                }
            }
        }
        return sInstance;
    }

    /**
     * Performs all checks to determine whether or not use of Mobile Keys is possible.
     * <p>
     * You may call this method to examine the result and present detailed information about eligibility.<br>
     * Alternatively, you may call {@link #defaultEligibility(Context)}.
     *
     *
     * @param context the Activity or Context
     * @return information about the device eligibility. Any missing or erroneous indication will make the thrown exception to include details
     * @throws DeviceEligibilityException If the device is lacking support for one or more feature needed by the Mobile Keys SDK
     */
    public static DeviceEligibility checkEligibility(Context context) throws DeviceEligibilityException {
        return SeosDeviceEligibility.create(context);
    }

    /**
     * Determines the device eligibility without throwing on missing support.
     *
     * @param context the Activity or Context
     * @return information about the device eligibility.
     */
    public static DeviceEligibility defaultEligibility(Context context) {
        return SeosDeviceEligibility.createWithoutServer(context);
    }

    /**
     * @return true if {@link #initialize(Context, ApiConfiguration, ScanConfiguration)} has been successfully executed
     */
    public synchronized final boolean isInitialized() {
        return initialized;
    }

    /**
     * Initialize the Mobile Keys API.
     *
     * @param context application context
     * @param apiConfiguration mandatory configuration
     * @param scanConfiguration configuration for scanned BLE readers
     */
    public final void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        // A second call throws, so configuration cannot be swapped after start.
        assertNotInitialized();
        // DeviceProperties and the network checker get the context as passed; only the stored
        // field is reduced to the application context.
        deviceHelper = new DeviceProperties(context);
        this.context = context.getApplicationContext();
        this.scanConfiguration = scanConfiguration;
        this.apiConfiguration = apiConfiguration;

        networkStateChecker = new NetworkStateChecker(context);
        // Set last so that isInitialized turns true only after every field is assigned.
        initialized = true;
    }

    public synchronized final ReaderConnectionController getReaderConnectionController() {
        assertInitialized();

        // Created lazily and reused for every later call.
        if (readerConnectionController == null) {
            readerConnectionController = createReaderConnectionController();
        }

        return readerConnectionController;
    }

    @Override
    public synchronized final MobileKeys getMobileKeys() {
        assertInitialized();
        try {
            if (mobileKeys == null) {
                // createMobileKeys also creates migrateTaskFactory, so it must run before the
                // empty session is executed; the field is set only after the migration has run.
                MobileKeys created = createMobileKeys();
                migrateTaskFactory.createEmptySession().execute();
                mobileKeys = created;
            }
            return mobileKeys;
        } catch (ApiException e) {
            throw new IllegalStateException("Not initialized");
        }
    }

    /*package*/
    final ReaderConnectionController createReaderConnectionController() {
        assertInitialized();
        return new BleReaderConnectionController(context, scanConfiguration);
    }

    /*package*/
    final CardEventListener createEventManager() {
        assertInitialized();
        return new EventManager(context, deviceHelper, networkStateChecker, apiConfiguration.applicationId());
    }

    /*package*/
    final Queue<PendingRequest> createSeosTsmCommunicationQueue() {
        assertInitialized();
        return new PersistentCommandQueue(context);
    }

    /*package*/
    final SecureElementConnection createSecureElement() {
        assertInitialized();
        return new SecureElementProvider(context).open();
    }

    /*package*/
    final TaskScheduler createAsyncTaskRunner() {
        // Not guarded by assertInitialized, unlike the other factory methods.
        return new AsyncTaskRunner(uiThreadExecutor);
    }

    private void assertInitialized() {
        if (!this.isInitialized()) {
            throw new IllegalStateException("Mobile Keys SDK not initialized");
        }
    }

    private void assertNotInitialized() {
        if (this.isInitialized()) {
            throw new IllegalStateException("Mobile Keys SDK already initialized");
        }
    }

    /**
     * Uses the configured environment for the REST client when one is set, otherwise the client's
     * default.
     */
    private MobileKeys createMobileKeys() {
        assertInitialized();
        migrateTaskFactory = new ReaderHandlerFactory(context);

        SecureElementConnection secureElementConnection = createSecureElement();
        SeosSessionManager seosSessionManager = new SeosSessionManager(secureElementConnection);
        final EnvironmentRestClient restClient;
        if (apiConfiguration.environment() != null) {
            restClient = new EnvironmentRestClient(apiConfiguration.environment());
        } else {
            restClient = new EnvironmentRestClient();
        }
        final MobileKeysManager mobileKeysManager = new MobileKeysManager(seosSessionManager, createAsyncTaskRunner(), apiConfiguration, createSeosTsmCommunicationQueue(), createEventManager(), deviceHelper, networkStateChecker, migrateTaskFactory, new SessionKeyLister(seosSessionManager), new EndpointInfoProvider(seosSessionManager, deviceHelper, apiConfiguration.environment()), uiThreadExecutor, restClient);
        // The manager listens to the secure element and preferences, so it learns about changes to
        // either.
        secureElementConnection.registerListener(mobileKeysManager);
        deviceHelper.registerPreferenceListener(mobileKeysManager);
        return mobileKeysManager;
    }
}
