/*
 * Runs the BLE scanning jobs end to end in Robolectric. startScanning initializes the API, asks
 * the reader connection controller for foreground scanning, then builds BleScanService from the
 * intent the controller started. The three host callbacks register receivers in setUp and write
 * what they hear into one list, so each test asserts the exact order of scan, visibility and
 * connection events. Time moves only when settle idles every live looper or advanceBy moves the
 * main looper's clock. tearDown stops scanning and joins the engine thread, so no thread carries
 * into the next test.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ble.BleLockReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The BLE jobs as a host app reaches them: the reader connection controller of the initialized
 * API, the scan service that Android starts, the host's callbacks, and a stand-in reader.
 */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {

    /**
     * Given both to the scan configuration and to each BleLockReader, so the scan picks up their
     * advertisements.
     */
    private static final int LOCK_SERVICE_CODE = 0x0B0A;
    private static final String DOOR = "00:11:22:33:44:01";

    private static final ApiConfiguration API = new ApiConfiguration.Builder()
            .setApplicationId("BleJobsTest").setApplicationDescription("BLE jobs").build();

    private final Application context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final List<String> heard = new ArrayList<>();
    /**
     * These callbacks pass broadcasts to listeners only after registerReceiver; tearDown
     * unregisters them.
     */
    private final ScanStateCallback scanStateCallback = new ScanStateCallback(context);
    private final ReaderVisibilityCallback visibilityCallback = new ReaderVisibilityCallback(context);
    private final ReaderConnectionCallback connectionCallback = new ReaderConnectionCallback(context);
    private ReaderConnectionController controller;
    private ServiceController<BleScanService> service;
    private BleLockReader door;

    @Before
    public void setUp() {
        newApi();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(adapter).setEnabled(true);
        // Created before scanning starts; it shows up only once a test calls advertise and
        // settles.
        door = new BleLockReader(adapter, DOOR, "Door", LOCK_SERVICE_CODE, 0b0111, new int[]{-55, -75, -65, -80}, 8);
        scanStateCallback.registerReceiver(new ScanStateListener() {
            @Override
            public void onScanningStarted() {
                heard.add("scanning started");
            }

            @Override
            public void onScanningStopped() {
                heard.add("scanning stopped");
            }
        });
        visibilityCallback.registerReceiver(new ReaderVisibilityListener() {
            @Override
            public void onReaderAppeared(Reader reader) {
                heard.add("appeared " + reader.getName());
            }

            @Override
            public void onReaderUpdated(Reader reader) {
                heard.add("updated " + reader.getName());
            }

            @Override
            public void onReaderDisappeared(Reader reader) {
                heard.add("disappeared " + reader.getName());
            }
        });
        connectionCallback.registerReceiver(new ReaderConnectionListener() {
            @Override
            public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
                heard.add("opened " + reader.getName() + " " + openingType);
            }

            @Override
            public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
                heard.add("closed " + reader.getName() + " " + openingResult.getOpeningType() + " " + openingResult.getOpeningStatus());
            }

            @Override
            public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus status) {
                heard.add("failed " + (reader != null ? reader.getName() : null) + " " + openingType + " " + status);
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        // A test that already stopped scanning has set service to null, so scanning is not stopped
        // twice.
        if (service != null) {
            stopScanning();
        }
        scanStateCallback.unregisterReceiver();
        visibilityCallback.unregisterReceiver();
        connectionCallback.unregisterReceiver();
    }

    /** A new app process starts without the API; in this JVM its singleton outlives earlier tests. */
    private static void newApi() {
        try {
            final Field instance = MobileKeysApi.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Initializes the API, starts scanning in the foreground and plays Android starting the service. */
    private void startScanning(OpeningTrigger... triggers) {
        // The varargs become the configuration's triggers; a call with no arguments passes an
        // empty array.
        final ScanConfiguration configuration = new ScanConfiguration.Builder(triggers, LOCK_SERVICE_CODE).build();
        MobileKeysApi.getInstance().initialize(context, API, configuration);
        controller = MobileKeysApi.getInstance().getReaderConnectionController();
        // Robolectric records the service start instead of running it, so the intent is fetched
        // and the service is built by hand.
        controller.startForegroundScanning(new Notification.Builder(context, "scanning").build());
        final Intent started = shadowOf(context).getNextStartedService();
        // Runs create and then onStartCommand with flags 0 and start id 1, as Android would
        // deliver them.
        service = Robolectric.buildService(BleScanService.class, started).create().startCommand(0, 1);
        settle();
    }

    /** Lets the scan engine's thread and the main thread run what they were given. */
    private static void settle() {
        // Five passes, because work run on one looper can post more work to another, and a single
        // pass may leave that unrun; loopers whose threads have ended are skipped.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Stops scanning and plays Android destroying the service; the engine's thread ends. */
    private void stopScanning() throws InterruptedException {
        // Looked up first, since the join below needs the thread that the service is about to end.
        final Thread engine = engineLooper().getThread();
        controller.stopScanning();
        service.destroy();
        service = null;
        // Waits for the engine thread to finish, so its last events are delivered before the final
        // settle and the next test.
        engine.join();
        settle();
    }

    private static void advanceBy(long millis) {
        // idleFor moves the main looper's clock and runs what falls due; settle then lets the
        // other loopers handle what that posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private static Looper engineLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The scan engine's thread is found by its name, so the thread name and this string
            // must match.
            if ("BleScanService".equals(looper.getThread().getName())) {
                return looper;
            }
        }
        throw new AssertionError("no scan engine");
    }

    private int activeScans() {
        // Counts the scans the shadow scanner holds as started and not yet stopped.
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size();
    }

    @Test
    public void scanningRunsWhileTheServiceRuns() throws InterruptedException {
        startScanning();
        assertEquals(1, activeScans());
        try {
            // A plain startScanning call is refused with ServiceNotInForegroundException, and the
            // running scan is unaffected, as the later counts show.
            controller.startScanning();
            fail("background scanning is not allowed by default");
        } catch (ServiceNotInForegroundException expected) {
            // the foreground scan goes on
        }
        stopScanning();

        assertEquals(0, activeScans());
        // Exactly one start and one stop: the refused call produced no scan state event.
        assertEquals(Arrays.asList("scanning started", "scanning stopped"), heard);
    }

    @Test
    public void readersInRangeAreListedUntilTheyGoQuiet() {
        startScanning();
        door.advertise(-70);
        settle();
        new BleLockReader(adapter, "00:11:22:33:44:02", "Gate", LOCK_SERVICE_CODE, 0b0001, new int[]{-55, -75, -65, -80}, 8)
                .advertise(-60);
        // A second advertisement from Door gives an update, not a second appearance.
        door.advertise(-72);
        settle();

        assertEquals(2, controller.countReaders());
        // The assertions fix the order: Gate, advertised last at -60, comes before Door, last at
        // -72.
        assertEquals("Gate", controller.listReaders().get(0).getName());
        assertEquals(DOOR, controller.listReaders().get(1).address());
        // Not seen for the scan timeout (10 s, checked every 2 s)
        advanceBy(12000);
        // Neither reader advertised again, so both are dropped; 12 s covers the 10 s timeout plus
        // one 2 s check interval.
        assertEquals(0, controller.countReaders());
        assertEquals(Arrays.asList("scanning started", "appeared Door", "appeared Gate", "updated Door",
                "disappeared Door", "disappeared Gate"), heard);
    }

    @Test
    public void openingAReaderRunsTheGattSession() {
        startScanning();
        door.advertise(-80);
        settle();

        // An explicit opening with no trigger configured; the reader comes from the controller's
        // list.
        controller.openReader(controller.listReaders().get(0), OpeningType.SEAMLESS);
        settle();

        // The card's reader session cannot open (a hidden string), so the phone drops the connection
        assertEquals(Arrays.asList("connected", "subscribed",
                "reader -> phone 8100A404000AA00000", "reader -> phone 400440000101000100", "disconnected"),
                door.getTranscript());
        // Opened is heard when the session begins; closed reports the failed communication after
        // the phone disconnects.
        assertEquals(Arrays.asList("scanning started", "appeared Door", "opened Door SEAMLESS",
                "closed Door SEAMLESS BLUETOOTH_COMMUNICATION_FAILED"), heard);
    }

    @Test
    public void anOpeningFailsOnceEveryConnectionAttemptFails() {
        startScanning();
        door.advertise(-80);
        settle();
        // Each attempt ends as Android's status 133 does, before the connection time is out
        shadowOf(adapter.getRemoteDevice(DOOR)).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(
                () -> shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)));

        // The interceptor ends every attempt, so the host hears a single failed instead of opened
        // and closed.
        controller.openReader(controller.listReaders().get(0), OpeningType.SEAMLESS);
        settle();

        assertEquals(Arrays.asList("scanning started", "appeared Door", "failed Door SEAMLESS BLUETOOTH_COMMUNICATION_FAILED"), heard);
    }

    @Test
    public void anOpeningRunsAloneUntilTheReaderTimesOut() {
        startScanning();
        door.advertise(-80);
        settle();
        // An interceptor that does nothing leaves each connection pending, so only the connection
        // timer can end the opening.
        shadowOf(adapter.getRemoteDevice(DOOR)).setGattConnectionInterceptor(gatt -> { });

        controller.openReader(controller.listReaders().get(0), OpeningType.SEAMLESS);
        settle();
        // 4999 ms keeps the first opening just inside its 5 s connection time, so the second
        // request meets it still running.
        advanceBy(4999);
        // Refused at once with BUSY while the SEAMLESS opening is pending.
        controller.openReader(controller.listReaders().get(0), OpeningType.PROXIMITY);
        settle();
        // The connection time, 5 s by default
        advanceBy(1);

        // BUSY is heard first although it was asked for second; one more millisecond, 5000 in all,
        // ends the first opening with TIMED_OUT.
        assertEquals(Arrays.asList("scanning started", "appeared Door", "failed Door PROXIMITY BUSY",
                "failed Door SEAMLESS TIMED_OUT"), heard);
    }

    @Test
    public void tapOpensAReaderInProximityOnce() {
        // Three advertisements at rising strength produce a single PROXIMITY opening; the final
        // updated Door shows that the reader is still tracked after it.
        startScanning(new TapOpeningTrigger(context));
        door.advertise(-70);
        settle();
        door.advertise(-50);
        settle();
        door.advertise(-45);
        settle();

        assertEquals(Arrays.asList("scanning started", "appeared Door", "updated Door", "opened Door PROXIMITY",
                "closed Door PROXIMITY BLUETOOTH_COMMUNICATION_FAILED", "updated Door"), heard);
    }

    @Test
    public void seamlessOpensAReaderInSeamlessRange() {
        // One advertisement at -60 is enough for the seamless trigger to open, with no call from
        // the test.
        startScanning(new SeamlessOpeningTrigger());
        door.advertise(-60);
        settle();

        assertEquals(Arrays.asList("scanning started", "appeared Door", "opened Door SEAMLESS",
                "closed Door SEAMLESS BLUETOOTH_COMMUNICATION_FAILED"), heard);
    }

    @Test
    public void twistAndGoOpensTheClosestReader() {
        final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registered with the shadow sensor manager before the trigger is created, so it is
        // present for the trigger to use.
        final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        startScanning(new TwistAndGoOpeningTrigger(context));
        door.advertise(-70);
        settle();

        // A turn one way, then the other within 750 ms
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[]{0, 0, 6}).setTimestamp(1_000_000_000L).build());
        // Timestamps are in nanoseconds: 1_300_000_000 minus 1_000_000_000 is 300 ms, inside the
        // 750 ms window.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[]{0, 0, -6}).setTimestamp(1_300_000_000L).build());
        settle();

        assertEquals(Arrays.asList("scanning started", "appeared Door", "opened Door MOTION",
                "closed Door MOTION BLUETOOTH_COMMUNICATION_FAILED"), heard);
        // Out of motion range the host is told
        door.advertise(-90);
        // The reader stays listed, well within the 10 s timeout, but at -90, so the next twist
        // fails with OUT_OF_RANGE instead of opening.
        advanceBy(2000);
        door.advertise(-90);
        settle();
        // At 5 s and 5.3 s, again 300 ms apart, and well after the first gesture.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[]{0, 0, 6}).setTimestamp(5_000_000_000L).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[]{0, 0, -6}).setTimestamp(5_300_000_000L).build());
        settle();
        assertEquals("failed Door MOTION OUT_OF_RANGE", heard.get(heard.size() - 1));
    }

    @Test
    public void twistAndGoWithAnAccelerometer() {
        final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startScanning(new TwistAndGoOpeningTrigger(context));
        door.advertise(-70);
        settle();

        // Upright, turned to landscape, upright again, 200 ms apart
        final float[][] turns = {{0, 9.8f, 0}, {9.8f, 0, 0}, {0, 9.8f, 0}};
        // Gravity of 9.8 lies along y, then x, then y again, with timestamps 0, 200 and 400 ms
        // after the first second.
        for (int i = 0; i < turns.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(turns[i]).setTimestamp(1_000_000_000L + i * 200_000_000L).build());
        }
        settle();

        // Index 2 follows scanning started and appeared Door.
        assertEquals("opened Door MOTION", heard.get(2));
    }

    @Test
    public void bluetoothAndScreenStopAndStartTheScan() {
        startScanning();
        shadowOf(adapter).setEnabled(false);
        // The service reacts to the broadcast; the adapter state is set first so the two agree.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        settle();
        shadowOf(adapter).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        settle();
        assertEquals(1, activeScans());
        // Screen off stops the scan and screen on restarts it, and each change is heard as a scan
        // state event.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        assertEquals(0, activeScans());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();

        assertEquals(1, activeScans());
        // Each off and on cycle, first Bluetooth and then the screen, adds one stop and one start
        // after the first start: five events in all.
        assertEquals(Arrays.asList("scanning started", "scanning stopped", "scanning started", "scanning stopped",
                "scanning started"), heard);
    }
}
