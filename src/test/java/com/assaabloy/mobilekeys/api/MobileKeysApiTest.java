/*
 * Drives the MobileKeysApi singleton inside Robolectric: initialization rules, configuration
 * checks, and each job on the MobileKeys returned after initialize. Synchronous jobs are expected
 * to throw, and callback jobs to report a failure on the main looper. Both kinds are checked by
 * error code and by the innermost cause. The singleton is reset by reflection before and after
 * each test, so test order does not matter.
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.MetadataFormat;
import com.assaabloy.seos.access.domain.Oid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job as the host app calls it. Every job that needs the on-device card stops where the card's
 * stored state is opened: PersonalizationStore asks for a method whose name is hidden, and the
 * NoSuchMethodException comes back as INTERNAL_ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileKeysApiTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> outcomes = new ArrayList<>();
    /**
     * A fresh instance from getInstance after the reset; initialize has not yet been called on it.
     */
    private MobileKeysApi api;

    /** Each test starts, and leaves, the app without an API instance. */
    @Before
    @After
    public void newApi() throws Exception {
        // Clears the private static field by name; renaming it makes every test here fail with
        // NoSuchFieldException.
        Field instance = MobileKeysApi.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The receiver is null because the field is static.
        instance.set(null, null);
        api = MobileKeysApi.getInstance();
    }

    /**
     * Initializes with an application id, a description and a single tap trigger; a second call in
     * the same test throws because the instance is already initialized.
     */
    private MobileKeys mobileKeys() {
        api.initialize(context, new ApiConfiguration.Builder().setApplicationId("APP").setApplicationDescription("test").build(),
                new ScanConfiguration.Builder(new OpeningTrigger[] {new TapOpeningTrigger(context)}, 1).build());
        return api.getMobileKeys();
    }

    /**
     * Follows getCause to the end of the chain, so the NoSuchMethodException may sit at any depth
     * below the MobileKeysException.
     */
    private static void assertStopsOnTheCardsHiddenName(MobileKeysException e) {
        assertEquals(MobileKeysApiErrorCode.INTERNAL_ERROR, e.getErrorCode());
        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        // The message carries the cause's text, so a different root cause is shown when this
        // fails.
        assertTrue(String.valueOf(cause), cause instanceof NoSuchMethodException);
    }

    /**
     * A job that returns instead of throwing fails the test; any exception other than
     * MobileKeysException escapes.
     */
    private static void assertStops(Callable<?> job) throws Exception {
        try {
            job.call();
            fail();
        } catch (MobileKeysException e) {
            assertStopsOnTheCardsHiddenName(e);
        }
    }

    /** Runs a callback job and lets the main looper run until it answers. */
    private MobileKeysException failureOf(Consumer<MobileKeysCallback> job) throws InterruptedException {
        // A one-element array, so the anonymous callback can store the failure that this method
        // then returns.
        final MobileKeysException[] failure = new MobileKeysException[1];
        job.accept(new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                outcomes.add("completed");
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                failure[0] = e;
            }
        });
        // Polls at most 500 times with 10 ms sleeps, about five seconds, and stops as soon as
        // either callback method has fired; if neither fires, null is returned and the caller's
        // check fails on it.
        for (int i = 0; i < 500 && failure[0] == null && outcomes.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A completion is never an accepted answer in these tests.
        assertTrue(outcomes.isEmpty());
        return failure[0];
    }

    @Test
    public void initializeOnceThenTheSameMobileKeys() {
        MobileKeys mobileKeys = mobileKeys();
        assertTrue(api.isInitialized());
        assertSame(mobileKeys, api.getMobileKeys());
    }

    @Test
    public void callsBeforeInitializeAndASecondInitializeAreRefused() {
        try {
            api.getMobileKeys();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Mobile Keys SDK not initialized", expected.getMessage());
        }
        mobileKeys();
        try {
            mobileKeys();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Mobile Keys SDK already initialized", expected.getMessage());
        }
    }

    @Test
    public void configurationNeedsAnApplicationIdAndDescription() {
        for (ApiConfiguration.Builder builder : new ApiConfiguration.Builder[] {new ApiConfiguration.Builder(),
                new ApiConfiguration.Builder().setApplicationId("APP").setApplicationDescription("")}) {
            try {
                builder.build();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void serverJobsStopWhereTheCardOpens() throws Exception {
        MobileKeys mobileKeys = mobileKeys();
        assertStopsOnTheCardsHiddenName(failureOf(callback -> mobileKeys.applicationStartup(callback)));
        // A well-formed invitation code passes the format check and goes on to the card, unlike
        // the code in the next test.
        assertStopsOnTheCardsHiddenName(failureOf(callback -> mobileKeys.endpointSetup(callback, "ABCD-EFGH-JKLM-NPQR")));
        assertStopsOnTheCardsHiddenName(failureOf(mobileKeys::endpointUpdate));
        assertStopsOnTheCardsHiddenName(failureOf(mobileKeys::unregisterEndpoint));
    }

    @Test
    public void aMalformedInvitationCodeIsRefusedBeforeTheCard() throws Exception {
        MobileKeys mobileKeys = mobileKeys();
        // ABC-123 fails the format check, so the error is INVALID_INVITATION_CODE rather than
        // INTERNAL_ERROR.
        assertEquals(MobileKeysApiErrorCode.INVALID_INVITATION_CODE,
                failureOf(callback -> mobileKeys.endpointSetup(callback, "ABC-123")).getErrorCode());
    }

    @Test
    public void endpointQueriesStopWhereTheCardOpens() throws Exception {
        MobileKeys mobileKeys = mobileKeys();
        assertStops(mobileKeys::isEndpointSetupComplete);
        assertStops(mobileKeys::getEndpointInfo);
        assertStops(mobileKeys::listMobileKeys);
    }

    @Test
    public void keyJobsStopWhereTheCardOpens() throws Exception {
        MobileKeys mobileKeys = mobileKeys();
        // Built directly rather than taken from listMobileKeys, which itself fails here.
        MobileKey key = new MobileKey(Oid.fromDotNotation("1.3.6.1.4.1.99999.1"),
                new Metadata.Builder(MetadataFormat.SPECIFICATION).withType("08").build());
        assertStops(() -> mobileKeys.generateOtp(key));
        assertStops(() -> mobileKeys.getOtpCounter(key));
        // Void jobs are wrapped to return null so they fit Callable.
        assertStops(() -> {
            mobileKeys.activateKey(key);
            return null;
        });
        assertStops(() -> {
            mobileKeys.deactivateKey(key);
            return null;
        });
    }

    @Test
    public void sessionsStopWhereTheCardOpens() throws Exception {
        MobileKeys mobileKeys = mobileKeys();
        assertStops(() -> mobileKeys.openSeosAccessApiSession(MobileKeys.ADMIN_SESSION_PARAMS));
        assertStops(mobileKeys::openReaderSession);
    }

    @Test
    public void anOfflineReadbackWaitsForANetwork() {
        MobileKeys mobileKeys = mobileKeys();
        ShadowConnectivityManager connectivity = shadowOf(
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A null active network makes the device look offline, so scheduleReadback registers a
        // network callback instead of running at once.
        connectivity.setActiveNetworkInfo(null);

        mobileKeys.scheduleReadback();
        assertEquals(1, connectivity.getNetworkCallbacks().size());

        // Calling onAvailable by hand plays the network coming back; the readback then unregisters
        // its callback.
        connectivity.getNetworkCallbacks().iterator().next().onAvailable(null);
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void listenersHearNothingWhileTheCardCannotBeRead() {
        MobileKeys mobileKeys = mobileKeys();
        MobileKeysListener listener = changed -> outcomes.add("changed " + changed);
        mobileKeys.addListener(listener);
        ((SecureElementListener) mobileKeys).onSecureElementChange();
        shadowOf(Looper.getMainLooper()).idle();
        mobileKeys.removeListener(listener);
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void clearingTheSettingsFileDoesNotFail() {
        mobileKeys();
        // The test passes as long as nothing throws while the mobileKeysProperties preferences are
        // cleared under an initialized API.
        context.getSharedPreferences("mobileKeysProperties", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void eligibilityWithoutAndWithTheStatisticsServer() {
        // Without data from the statistics server, the default eligibility lists no verified BLE
        // opening types, while checkEligibility throws.
        assertTrue(MobileKeysApi.defaultEligibility(context).verifiedBleOpeningTypes().isEmpty());
        try {
            MobileKeysApi.checkEligibility(context);
            fail();
        } catch (DeviceEligibilityException expected) {
            assertEquals("Failed to load device info", expected.getMessage());
        }
    }
}
