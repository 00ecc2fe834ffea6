/*
 * Feeds advertisements from stub lock readers into a ReaderFactory and checks which readers it
 * keeps. factory() wires session and scan listeners that append to the shared events list, so each
 * test can assert event order directly. Timed work runs on a main-looper handler, so idling the
 * Robolectric looper drives both the RSSI filter reset and the removal of readers not seen within
 * the scan timeout. advertisement() either reuses a reader's own packet with a chosen RSSI or
 * splices in other manufacturer data, to test parsing failures and defaults.
 */
package app.keys;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderScanningParams;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.ble.BleLockReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The readers in range as the scan engine keeps them: what an advertisement tells, the filtered
 * RSSI, and readers going out of range.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFactoryTest {

    /**
     * Used by the scan configuration and by every stub reader, so the factory accepts their
     * advertisements.
     */
    private static final int LOCK_SERVICE_CODE = 0x0B0A;

    private final List<String> events = new ArrayList<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * The handler is bound to the main looper, so delayed tasks run only when the test idles that
     * looper.
     */
    private ReaderFactory factory(ScanConfiguration configuration) {
        final TaskQueue queue = new CallbackHandler(new Handler(Looper.getMainLooper()));
        final SessionListener sessions = new SessionListener() {
            @Override
            public void onSessionStart(BleDevice device) {
                events.add("appeared " + device.getName());
            }

            @Override
            public void onSessionEnd(BleDevice device) {
                events.add("gone " + device.getName());
            }

            @Override
            public void onSessionError(BleDevice device) {
                events.add("unreadable " + device.getName());
            }
        };
        final ScanListener scan = new ScanListener() {
            @Override
            public void onScanStarted() {
                events.add("readers in range");
            }

            @Override
            public void onScanStopped() {
                events.add("no readers in range");
            }
        };
        // The signal filter creator comes from the configuration's scanning params, so sensitivity
        // and filter settings reach the factory the same way a caller's would.
        return new ReaderFactory(configuration, queue, sessions, scan,
                configuration.getReaderScanningParams().getSignalFilterCreator());
    }

    private static ScanConfiguration.Builder builder() {
        return new ScanConfiguration.Builder(Collections.<OpeningTrigger>emptyList(), LOCK_SERVICE_CODE);
    }

    private BleAdvertisement advertisement(BleLockReader reader, int rssi) {
        return BleAdvertisement.create(reader.getAddress(), rssi, reader.advertisingData(),
                System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime());
    }

    /** The same advertisement with other manufacturer data. */
    private BleAdvertisement advertisement(BleLockReader reader, String manufacturerData) {
        final byte[] data = reader.advertisingData();
        final byte[] packet = HexUtils.toBytes(manufacturerData);
        // Worked size: the old manufacturer structure spans bytes 21 to 30, which is a length
        // byte, a type byte and 8 data bytes. The new packet is therefore 21 + 2 + packet.length +
        // (data.length - 31), that is data.length - 8 + packet.length.
        final byte[] bytes = new byte[data.length - 8 + packet.length];
        // flags (3) and service UUID (18), then the manufacturer structure, then the name
        System.arraycopy(data, 0, bytes, 0, 21);
        // The AD length byte counts the type byte plus the data, hence packet.length + 1.
        bytes[21] = (byte) (packet.length + 1);
        bytes[22] = (byte) 0xFF;
        System.arraycopy(packet, 0, bytes, 23, packet.length);
        System.arraycopy(data, 31, bytes, 23 + packet.length, data.length - 31);
        // RSSI is fixed at -50 and the wall-clock time at 0, because the callers only look at
        // parsing.
        return BleAdvertisement.create(reader.getAddress(), -50, bytes, 0, android.os.SystemClock.elapsedRealtime());
    }

    @Test
    public void readsTheAdvertisementAndListsStrongestFirst() {
        final ReaderFactory factory = factory(builder().build());
        final BleLockReader door = new BleLockReader(adapter, "00:11:22:33:44:01", "Door", LOCK_SERVICE_CODE,
                0b0101, new int[]{-55, -70, -65, -80}, 19);
        final BleLockReader gate = new BleLockReader(adapter, "00:11:22:33:44:02", "Gate", LOCK_SERVICE_CODE,
                0b0010, new int[]{-50, -75, 0, -75}, 19);

        // Door's opening bits 0b0101 give proximity and seamless but not motion. The third entry
        // of its threshold array, -65, is its seamless level, and a first sample at -70 leaves it
        // outside seamless range.
        final Reader first = factory.onAdvertisement(advertisement(door, -70));
        factory.onAdvertisement(advertisement(gate, -60));

        assertEquals("00:11:22:33:44:01", first.address());
        assertEquals("Door", first.getName());
        assertTrue(first.supportsOpeningType(OpeningType.PROXIMITY));
        assertTrue(first.supportsOpeningType(OpeningType.SEAMLESS));
        assertFalse(first.supportsOpeningType(OpeningType.MOTION));
        assertEquals(-65, first.getRssiConfiguration().seamless());
        assertFalse(first.isInSeamlessRange());
        assertEquals(ProtocolVersion.V1, first.profileVersion());
        final List<Reader> readers = factory.listReaders();
        // Gate's -60 beats Door's -70, so the list is ordered strongest first rather than by
        // arrival.
        assertEquals("Gate", readers.get(0).getName());
        assertEquals("00:11:22:33:44:01", readers.get(1).address());
        // The scan-started event is reported once, before the first reader appears, and not again
        // for the second.
        assertEquals(Arrays.asList("readers in range", "appeared Door", "appeared Gate"), events);
    }

    @Test
    public void unreadablePacketsFallBackToTheConfiguredDefault() {
        final BleLockReader door = new BleLockReader(adapter, "00:11:22:33:44:01", "Door", LOCK_SERVICE_CODE,
                0b0001, new int[]{-55, -70, -65, -80}, 19);
        // Both factories see the same reader. The plain one rejects bad packets, while the other
        // falls back to its configured vendor data.
        final ReaderFactory plain = factory(builder().build());
        final ReaderFactory withDefault = factory(builder()
                .setDefaultAdvertisementVendorData(AdvertisementPacket.MAGIC, HexUtils.toBytes("1002C4BA")).build());

        // Truncated after the opening types
        assertNull(plain.onAdvertisement(advertisement(door, "2E011001")));
        // Version 2
        assertNull(plain.onAdvertisement(advertisement(door, "2E012001C9BAB7B0")));
        // Wrong company
        assertNull(plain.onAdvertisement(advertisement(door, "2F011001C9BAB7B0")));
        assertEquals(0, plain.countReaders());

        // The version 2 packet that the plain factory refused is now read through the default
        // data. Its opening types and thresholds therefore come from that default, not from the
        // packet.
        final Reader reader = withDefault.onAdvertisement(advertisement(door, "2E012001C9BAB7B0"));
        assertTrue(reader.supportsOpeningType(OpeningType.MOTION));
        assertFalse(reader.supportsOpeningType(OpeningType.PROXIMITY));
        assertEquals(-60, reader.getRssiConfiguration().proximity());
        // The optional seamless and application thresholds take their defaults
        assertEquals(0, reader.getRssiConfiguration().seamless());
        assertEquals(-75, reader.getRssiConfiguration().applicationSpecific());

        // A known reader whose advertisement can no longer be read is dropped
        plain.onAdvertisement(advertisement(door, -50));
        plain.onAdvertisement(advertisement(door, "2E01"));
        assertEquals(0, plain.countReaders());
        assertTrue(events.contains("unreadable Door"));
    }

    @Test
    public void filtersTheRssiAndAddsTheSensitivity() {
        final ReaderFactory factory = factory(builder().setRssiSensitivity(RssiSensitivity.HIGH).build());
        final BleLockReader door = new BleLockReader(adapter, "00:11:22:33:44:01", "Door", LOCK_SERVICE_CODE,
                0b0001, new int[]{-62, -70, -65, -80}, 19);

        // HIGH sensitivity adds 6, and the first sample starts the filter at its raw value: -60 +
        // 6 = -54.
        assertEquals(-54, factory.onAdvertisement(advertisement(door, -60)).rssi());
        // ARMA at 0.6: -60 - 0.6 * (-60 - -70) = -66, plus 6
        final Reader reader = factory.onAdvertisement(advertisement(door, -70));
        assertEquals(-60, reader.rssi());
        // rawRssi keeps the unfiltered sample, while rssi carries the filter and the offset. -60
        // clears Door's proximity threshold of -62.
        assertEquals(-70, reader.rawRssi());
        assertTrue(reader.isInProximityRange());
        // After two seconds without a sample the filter starts again from the raw value
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The filter restarts from raw: -80 + 6 = -74, with no share of the earlier -66.
        assertEquals(-74, factory.onAdvertisement(advertisement(door, -80)).rssi());
    }

    @Test
    public void dropsReadersNotSeenForTheScanTimeout() {
        final ReaderScanningParams scanning = new ReaderScanningParams();
        // Cleanup runs every 1000 ms and drops readers unseen for 3000 ms.
        scanning.setScanCleanupInterval(1000);
        scanning.setScanTimeout(3000);
        final ReaderFactory factory = factory(builder().setReaderScanningParams(scanning).build());
        final BleLockReader door = new BleLockReader(adapter, "00:11:22:33:44:01", "Door", LOCK_SERVICE_CODE,
                0b0001, new int[]{-55, -70, -65, -80}, 19);
        final BleLockReader gate = new BleLockReader(adapter, "00:11:22:33:44:02", "Gate", LOCK_SERVICE_CODE,
                0b0001, new int[]{-55, -70, -65, -80}, 19);
        factory.start();
        factory.onAdvertisement(advertisement(door, -60));
        factory.onAdvertisement(advertisement(gate, -60));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Only Door is seen again, at 2000 ms. By the 4000 ms check Gate has been silent for 4000
        // ms and is gone, while Door, silent for 2000 ms, stays.
        factory.onAdvertisement(advertisement(door, -60));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("Door", factory.listReaders().get(0).getName());
        assertEquals(1, factory.countReaders());
        // By 6000 ms Door has also been silent for 4000 ms and is dropped, leaving no readers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, factory.countReaders());
        // The scan-stopped event is recorded before the last reader's end event, and this list
        // pins that order.
        assertEquals(Arrays.asList("readers in range", "appeared Door", "appeared Gate", "gone Gate",
                "no readers in range", "gone Door"), events);
    }
}
