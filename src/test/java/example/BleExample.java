/*
 * Runs the BLE flow end to end in one Robolectric test. It resets the API singleton, grants
 * Bluetooth, enables the shadow adapter and adds a gyroscope, then initializes the API with three
 * opening triggers. It then moves a BleLockReader's advertisements through several RSSI levels and
 * prints the scan-state and connection broadcasts the host receives. Every step ends with
 * settle(), so work posted to the scan engine's thread and to the main thread has run before the
 * next step looks at the result. Shutdown has a fixed order: look up the engine thread, stop
 * scanning, destroy the service, then join the thread.
 */
package example;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanStateCallback;
import com.assaabloy.mobilekeys.api.ble.ScanStateListener;
import com.assaabloy.mobilekeys.api.ble.SeamlessOpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.TwistAndGoOpeningTrigger;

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

import stubs.ble.BleLockReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * The BLE part of the example host: it scans, lists and opens a stand-in lock reader through the
 * reader connection controller, lets the opening triggers open it, and turns Bluetooth and the
 * screen off and on. Android's part (starting the service, delivering broadcasts) is played here
 * on Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * getDefaultAdapter returns Robolectric's shadowed adapter. Its enabled state is set directly
     * through shadowOf, and Robolectric sends no broadcast when it changes.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void ble() throws Exception {
        // A new app process starts without the API; in this JVM its singleton outlives earlier runs
        final Field instance = MobileKeysApi.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Reflection takes a null target for a static field, so this clears the stored instance,
        // and the getInstance() calls below start from it.
        instance.set(null, null);
        // Robolectric denies any permission not granted through its shadow, so BLUETOOTH is
        // granted before the API is initialized or any scan starts.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(adapter).setEnabled(true);
        final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Adding the sensor to the shadow SensorManager lets a gyroscope lookup find it. The twist
        // step later sends events to whatever listeners were registered on it.
        shadowOf(sensors).addSensor(gyroscope);
        // The reader is built with 0x0B0A, the same value passed to ScanConfiguration below.
        final BleLockReader door = new BleLockReader(adapter, "00:11:22:33:44:01", "Front door", 0x0B0A,
                0b0111, new int[]{-55, -75, -65, -80}, 8);

        // Each trigger gets its own step further down: the RSSI changes and the gyroscope events
        // are there to let one of them act.
        final ScanConfiguration scanConfiguration = new ScanConfiguration.Builder(new OpeningTrigger[]{
                new TapOpeningTrigger(context), new SeamlessOpeningTrigger(), new TwistAndGoOpeningTrigger(context)},
                0x0B0A).build();
        MobileKeysApi.getInstance().initialize(context, new ApiConfiguration.Builder().setApplicationId("example")
                .setApplicationDescription("Example host").build(), scanConfiguration);
        final ReaderConnectionController controller = MobileKeysApi.getInstance().getReaderConnectionController();
        final ScanStateCallback scanState = new ScanStateCallback(context);
        // The listeners only print. Their lines are interleaved with the "BLE:" lines, which shows
        // which broadcast reached the host after which step.
        scanState.registerReceiver(new ScanStateListener() {
            @Override
            public void onScanningStarted() {
                System.out.println("  host: scanning started");
            }

            @Override
            public void onScanningStopped() {
                System.out.println("  host: scanning stopped");
            }
        });
        final ReaderConnectionCallback connections = new ReaderConnectionCallback(context);
        connections.registerReceiver(new ReaderConnectionListener() {
            @Override
            public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
                System.out.println("  host: connection opened to " + reader.getName() + " (" + openingType + ")");
            }

            @Override
            public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
                System.out.println("  host: connection closed, " + openingResult);
            }

            @Override
            public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus status) {
                System.out.println("  host: connection failed, " + openingType + " " + status);
            }
        });

        System.out.println("BLE: startScanning()");
        // startScanning is tried first to show its outcome. A RuntimeException from it is printed,
        // not rethrown, so the example still goes on to foreground scanning.
        try {
            controller.startScanning();
        } catch (RuntimeException e) {
            System.out.println("  refused: " + e.getMessage());
        }
        System.out.println("BLE: startForegroundScanning(notification)");
        // Robolectric only records the start-service intent this sends and creates no service, so
        // the next two lines build BleScanService by hand.
        controller.startForegroundScanning(new Notification.Builder(context, "scanning").build());
        final Intent started = shadowOf(context).getNextStartedService();
        // The recorded intent is passed in, and startCommand(0, 1) delivers it with flags 0 and
        // start id 1, as Android would for a first start.
        final ServiceController<BleScanService> service =
                Robolectric.buildService(BleScanService.class, started).create().startCommand(0, 1);
        settle();

        System.out.println("BLE: the reader advertises at -80 dBm");
        // settle() must run before countReaders and listReaders, so that the scan engine has
        // handled the advertisement before the controller is asked.
        door.advertise(-80);
        settle();
        System.out.println("  countReaders() = " + controller.countReaders());
        System.out.println("  listReaders() = " + controller.listReaders());

        System.out.println("BLE: openReader(reader, APPLICATION_SPECIFIC)");
        // get(0) takes the first listed reader. This is an opening requested by the host rather
        // than one made by a trigger.
        controller.openReader(controller.listReaders().get(0), OpeningType.APPLICATION_SPECIFIC);
        settle();
        System.out.println("  reader saw: " + door.getTranscript());

        System.out.println("BLE: the reader advertises at -60 dBm (seamless range)");
        door.advertise(-60);
        settle();

        System.out.println("BLE: the reader advertises at -40 dBm (tap range)");
        door.advertise(-40);
        settle();

        System.out.println("BLE: twist (gyroscope)");
        // idleFor moves the main looper's clock forward 3000 ms and runs every task that becomes
        // due in that time, so delayed main-thread work from earlier steps has run before the
        // twist.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        door.advertise(-72);
        settle();
        final long now = System.nanoTime();
        // Gyroscope values are in rad/s and timestamps in nanoseconds. These two events are z = +6
        // then z = -6, 300,000,000 ns (0.3 s) apart: a turn one way, then back.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[]{0, 0, 6}).setTimestamp(now).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[]{0, 0, -6}).setTimestamp(now + 300_000_000L).build());
        settle();

        System.out.println("BLE: Bluetooth off and on, screen off and on");
        // Both halves are needed. The shadow call changes what the adapter reports, and the
        // broadcast is what registered receivers hear; Robolectric does not send one for the
        // other.
        shadowOf(adapter).setEnabled(false);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        settle();
        shadowOf(adapter).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        settle();
        // The screen events are plain broadcasts. Robolectric delivers them to registered
        // receivers through the main looper, hence the settle() after each.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();

        System.out.println("BLE: stopScanning()");
        // join() waits without a timeout, so it returns only after destroy() has let the engine
        // thread end. The thread must be found while its looper still exists.
        final Thread engine = engineThread();
        controller.stopScanning();
        service.destroy();
        engine.join();
        settle();
        // The receivers are removed only after the last settle(), so the broadcasts caused by
        // stopping are still printed.
        scanState.unregisterReceiver();
        connections.unregisterReceiver();
    }

    /**
     * Finds the scan engine by its thread name "BleScanService" and returns the first match. It
     * throws if the service never started a looper thread under that name.
     */
    private static Thread engineThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("BleScanService".equals(looper.getThread().getName())) {
                return looper.getThread();
            }
        }
        throw new IllegalStateException("no scan engine");
    }

    /** Runs what the scan engine's thread and the main thread were given. */
    private static void settle() {
        // One looper's idle() can post work to another (engine to main and back), so a single pass
        // could leave tasks queued; five passes bound the back-and-forth. Only loopers whose
        // thread is alive are idled, so settle() still works after the engine has been joined.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }
}
