/*
 * Drives the host's synchronous and callback jobs in one Robolectric test against the local
 * statistics process. run() starts that process and destroys it in a finally, so it never outlives
 * the test. Synchronous jobs go through call(), which prints the returned value or the exception
 * chain. Callback jobs go through await(), which pumps the main looper until a callback answers or
 * 20 s pass. The order matters: the singleton is reset and the device identity faked before
 * initialize, and getMobileKeys must run before the event-name preference is polled.
 */
package example;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysListener;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.MetadataFormat;
import com.assaabloy.seos.access.domain.Oid;

import app.keys.DeviceProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host app under Robolectric: initializes the API, calls each job and prints what comes
 * back. BleExample and HceExample play its BLE and NFC parts; README, "Example", runs all three.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private static void print(String job, Object outcome) {
        // %-34s pads the job name on the right to 34 characters so outcomes line up in one column.
        // A longer name pushes its outcome further right.
        System.out.println(String.format("%-34s %s", job, outcome));
    }

    private static String describe(Throwable e) {
        // A MobileKeysException is shown by its error code instead of toString(). Every cause down
        // the chain is then appended after " <- ", for example "MobileKeysException X <-
        // java.io.IOException: y".
        StringBuilder text = new StringBuilder(e instanceof MobileKeysException
                ? "MobileKeysException " + ((MobileKeysException) e).getErrorCode() : e.toString());
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            text.append(" <- ").append(cause);
        }
        return text.toString();
    }

    private static String describe(DeviceEligibility eligibility) {
        return "BLE openings " + eligibility.verifiedBleOpeningTypes() + ", NFC verified " + eligibility.nfcVerified()
                + ", RSSI " + eligibility.recommendedRssiSensitivity();
    }

    private static void call(String job, Callable<?> call) {
        // Only Exception is caught, so an Error from a job still fails the test. The result is
        // joined by string concatenation, so a null result prints as "returned null".
        try {
            print(job, "returned " + call.call());
        } catch (Exception e) {
            print(job, "threw " + describe(e));
        }
    }

    /** Starts the job, then lets the main looper run until the job's callback has answered. */
    private static void await(String job, Consumer<MobileKeysCallback> start) throws InterruptedException {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals. Null means no answer yet; if both methods were called, the later one would win.
        final String[] outcome = new String[1];
        start.accept(new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                outcome[0] = "completed";
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                outcome[0] = "failed: " + describe(e);
            }
        });
        // Robolectric runs main-looper tasks only when idled, so the loop idles it, then sleeps 20
        // ms to give background threads time. It stops at the first answer or after 20,000 ms of
        // wall-clock time.
        for (long end = System.currentTimeMillis() + 20000; outcome[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        print(job, outcome[0] == null ? "no answer within 20 s" : outcome[0]);
    }

    /**
     * Starts the statistics stand-in (stubs/server) as its own process, with the key store that
     * the build made beside the tests' trust store, and waits until it listens. It logs each
     * request into server.log there.
     */
    private static Process startStatisticsServer() throws Exception {
        // Needs the javax.net.ssl.trustStore property to be set; without it, new File(null) throws
        // a NullPointerException. The key store is expected in the same folder.
        File keyStore = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "server.p12");
        // Uses the running JDK's java (via java.home) to launch the .java file directly as source.
        // The relative paths resolve against the working directory, so the test must run from the
        // project root. Output and errors are merged into server.log.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/StatisticsServer.java", "stubs/server/statistics.properties", keyStore.getPath())
                .redirectErrorStream(true).redirectOutput(new File(keyStore.getParentFile(), "server.log")).start();
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return server;
            } catch (IOException e) {
                if (!server.isAlive() || System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @Test
    public void run() throws Exception {
        Process statisticsServer = startStatisticsServer();
        try {
            run(RuntimeEnvironment.getApplication());
        } finally {
            // In the finally block, so the child process is stopped even when run(context) throws.
            statisticsServer.destroy();
        }
    }

    private void run(Context context) throws Exception {
        // A new app process starts without the API; in this JVM its singleton outlives earlier runs
        Field instance = MobileKeysApi.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Clears the static singleton, as in the other examples, so initialize below works on a
        // fresh instance.
        instance.set(null, null);

        // A device that the stand-in's data file lists, with BLE and card emulation
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("A1");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Both features are set before any eligibility check reads them.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        // Printed first as a baseline, to compare with the two checkEligibility answers that
        // follow.
        print("defaultEligibility", describe(MobileKeysApi.defaultEligibility(context)));
        call("checkEligibility Acme A1", () -> describe(MobileKeysApi.checkEligibility(context)));
        // Switching to an unlisted model shows the other outcome. The model goes back to A1 before
        // initialize, so every later job runs as the listed device.
        ShadowBuild.setModel("Z9");
        call("checkEligibility Acme Z9 unlisted", () -> describe(MobileKeysApi.checkEligibility(context)));
        ShadowBuild.setModel("A1");

        MobileKeysApi.getInstance().initialize(context,
                new ApiConfiguration.Builder().setApplicationId("EXAMPLE").setApplicationDescription("Example host").build(),
                new ScanConfiguration.Builder(new OpeningTrigger[] {new TapOpeningTrigger(context)}, 1).build());
        MobileKeys mobileKeys = MobileKeysApi.getInstance().getMobileKeys();
        print("getMobileKeys", "returned " + mobileKeys.getClass().getSimpleName());
        // getMobileKeys starts its event manager, which fetches the event names in the background
        // and keeps them in the preferences
        SharedPreferences preferences = DeviceProperties.openPreferences(context);
        // Waits up to 10 s, idling the main looper, for the key "eventThrottleConfig" to appear.
        // If it never does, getStringSet returns the default null, and null is printed.
        for (long end = System.currentTimeMillis() + 10000;
                !preferences.contains("eventThrottleConfig") && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        print("event names after getMobileKeys", preferences.getStringSet("eventThrottleConfig", null));

        // Kept in a variable so that removeListener can later be given the same instance.
        MobileKeysListener listener = changed -> print("listener", "keys changed, flags " + changed);
        mobileKeys.addListener(listener);
        print("addListener", "added");

        // Each await returns only after its callback answers or times out, so these jobs never
        // overlap and run in the order written.
        await("applicationStartup", callback -> mobileKeys.applicationStartup(callback));
        await("endpointSetup ABCD-EFGH-JKLM-NPQR", callback -> mobileKeys.endpointSetup(callback, "ABCD-EFGH-JKLM-NPQR"));
        await("endpointSetup ABC-123 (malformed)", callback -> mobileKeys.endpointSetup(callback, "ABC-123"));
        await("endpointUpdate", mobileKeys::endpointUpdate);
        await("unregisterEndpoint", mobileKeys::unregisterEndpoint);

        call("isEndpointSetupComplete", mobileKeys::isEndpointSetupComplete);
        call("getEndpointInfo", mobileKeys::getEndpointInfo);
        // A one-element array so the lambda can hand out the first key. If listMobileKeys throws
        // or returns an empty list, the entry stays null and the fallback below is used.
        MobileKey[] key = new MobileKey[1];
        call("listMobileKeys", () -> {
            List<MobileKey> keys = mobileKeys.listMobileKeys();
            key[0] = keys.isEmpty() ? null : keys.get(0);
            return keys;
        });
        if (key[0] == null) {
            // None listed: the key jobs get a key named by hand, one with OTP (type 08).
            key[0] = new MobileKey(Oid.fromDotNotation("1.3.6.1.4.1.99999.1"),
                    new Metadata.Builder(MetadataFormat.SPECIFICATION).withType("08").build());
        }
        // Every call() catches its job's exception, so a failing key job is printed and the rest
        // still run.
        call("generateOtp", () -> mobileKeys.generateOtp(key[0]));
        call("getOtpCounter", () -> mobileKeys.getOtpCounter(key[0]));
        call("activateKey", () -> {
            mobileKeys.activateKey(key[0]);
            return "nothing";
        });
        call("deactivateKey", () -> {
            mobileKeys.deactivateKey(key[0]);
            return "nothing";
        });
        call("openSeosAccessApiSession", () -> mobileKeys.openSeosAccessApiSession(MobileKeys.ADMIN_SESSION_PARAMS));
        call("openReaderSession", mobileKeys::openReaderSession);

        // scheduleReadback takes no callback and returns nothing, so the outcome is printed
        // directly.
        mobileKeys.scheduleReadback();
        print("scheduleReadback", "scheduled; a readback reports nothing back");
        mobileKeys.removeListener(listener);
        print("removeListener", "removed");
    }
}
