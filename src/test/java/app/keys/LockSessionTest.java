/*
 * Drives a SessionHandler through a fake card channel and a listener, both of which log into lists
 * shared by the tests, then checks the APDUs and fragments it passes on and the events it reports.
 * The card records each APDU in apdus and replies with whatever answer holds at that moment. Card
 * openings, ends of transaction and timeouts go in order into heard. The session is built on a
 * main-looper handler, so a time limit fires only when a test idles the Robolectric looper far
 * enough.
 */
package app.keys;

import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock session of a GATT connection: reader fragments put together into APDUs for the card,
 * answers split to the MTU, the reader's end of transaction, and the reader's time limits.
 */
@RunWith(RobolectricTestRunner.class)
public class LockSessionTest {

    private final List<String> heard = new ArrayList<>();
    private final List<byte[]> apdus = new ArrayList<>();
    /**
     * The answer is only a status word by default; a test replaces it before its APDU arrives.
     */
    private byte[] answer = HexUtils.toBytes("9000");

    private final TransportChannel card = new TransportChannel() {
        // Set by open and cleared by reset; both isConnected and isReady report it.
        private boolean open;

        @Override
        public byte[] open() {
            open = true;
            heard.add("card session opened");
            return null;
        }

        @Override
        public void reset() {
            open = false;
        }

        @Override
        public byte[] transmit(byte[] apdu) {
            apdus.add(apdu);
            return answer;
        }

        @Override
        public boolean isConnected() {
            return open;
        }

        @Override
        public boolean isReady() {
            return open;
        }

        @Override
        public int getMtu() {
            return 0;
        }

        @Override
        public String getAddress() {
            return null;
        }
    };

    private final LockSessionListener listener = new LockSessionListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onStateChanged(int statusWord) {
        }

        @Override
        public void onEndOfTransaction(byte[] endOfTransaction) {
            heard.add("end " + new ReaderResult(endOfTransaction).getStatus());
        }

        @Override
        public void onFragmentReceived(byte[] payload) {
        }

        @Override
        public void onDataSent(byte[] fragment) {
        }

        @Override
        public void onTimerExpired(MessageType type, long timestamp) {
            heard.add("timeout " + type);
        }
    };

    /**
     * Builds a fresh session for each test on the fake card and listener, with its callback
     * handler on the main looper.
     */
    private SessionHandler session() {
        return new SessionHandler(listener, new ApduFragmenter(), () -> card,
                new CallbackHandler(new Handler(Looper.getMainLooper())), new ReaderConnectionParams(),
                new FragmentAssembler(), new ChannelState("00:11:22:33:44:01"), new TimerScheduler());
    }

    /**
     * Takes fragments until none are pending and returns them as upper-case hex to match the
     * literals the tests compare with.
     */
    private static List<String> drain(LockSession session) {
        final List<String> fragments = new ArrayList<>();
        while (session.hasPendingData()) {
            fragments.add(HexUtils.toHex(session.takeNextFragment()).toUpperCase());
        }
        return fragments;
    }

    @Test
    public void putsFragmentsTogetherAndSplitsTheAnswerToTheMtu() {
        final SessionHandler session = session();
        answer = HexUtils.toBytes("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F2021222324259000");

        session.receiveFragment(HexUtils.toBytes("8100A404000AA0000004"));
        // Nothing is pending while the APDU still waits for its later fragment.
        assertFalse(session.hasPendingData());
        session.receiveFragment(HexUtils.toBytes("40400001010001"));

        // The card gets the two payloads joined with their one-byte headers (81 and 40) removed: 9
        // plus 6 bytes.
        assertArrayEquals(HexUtils.toBytes("00A404000AA0000004400001010001"), apdus.get(0));
        // Only the card's opening is heard: no end of transaction and no timeout yet.
        assertEquals(Arrays.asList("card session opened"), heard);
        // MTU 23: 19 answer bytes a fragment, the header counting the fragments still to come
        assertEquals(Arrays.asList(
                "82000102030405060708090A0B0C0D0E0F101112",
                "01C3C8713B5EECD440FD90F2BA7BC1890ABEBF5C",
                "409000"), drain(session));

        // The 40-byte answer (38 counting bytes plus 9000) split 19, 19 and 2 at the default MTU;
        // at 185 it fits one fragment. Header C0 sets both the 0x80 seen on first fragments and
        // the 0x40 seen on last ones.
        session.setMtu(185);
        session.receiveFragment(HexUtils.toBytes("C000B0000000"));
        assertEquals(1, drain(session).size());
        // 36864 is 0x9000, the last two bytes of the card's answer.
        assertEquals(36864, session.getChannelState().getStatusWord());
    }

    @Test
    public void endOfTransactionCarriesTheReadersResult() {
        final SessionHandler session = session();
        // Each code after E1 maps to a reader status, and both 07 and 0F give READER_FAILURE.
        for (String code : new String[]{"01", "02", "03", "05", "07", "0F"}) {
            session.receiveFragment(HexUtils.toBytes("E1" + code));
            session.disconnect();
        }
        assertEquals(Arrays.asList("end SUCCESS", "end REJECTED", "end READER_ANTI_PASSBACK", "end TIMED_OUT",
                "end READER_FAILURE", "end READER_FAILURE"), heard);
    }

    @Test
    public void aRepeatedEndOfTransactionRestartsTheDisconnectionTimer() {
        final SessionHandler session = session();
        session.receiveFragment(HexUtils.toBytes("E101"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        session.receiveFragment(HexUtils.toBytes("E101"));
        // The second end of transaction at 500 ms restarts the 1 s limit. Nothing fires at 1499
        // ms, and the timeout comes at 1500 ms, 1000 ms after the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(Arrays.asList("end SUCCESS", "end SUCCESS"), heard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("end SUCCESS", "end SUCCESS", "timeout DISCONNECTION"), heard);
    }

    @Test
    public void theReaderHasTimeLimits() {
        final SessionHandler session = session();
        // The next fragment of an APDU: 100 ms
        session.receiveFragment(HexUtils.toBytes("8100A404000AA0000004"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        session.receiveFragment(HexUtils.toBytes("40400001010001"));
        // The second fragment came at 99 ms, inside the 100 ms limit. Idling 100 ms more adds no
        // event: the fragment limit no longer runs, and the APDU limit waits for drain to write
        // the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("card session opened"), heard);
        // The next APDU once the answer is written: 500 ms
        drain(session);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The disconnection after the end of transaction: 1 s
        session.receiveFragment(HexUtils.toBytes("E101"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A new first fragment with no follow-up trips the 100 ms fragment limit.
        session.receiveFragment(HexUtils.toBytes("8100A404000AA0000004"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("card session opened", "timeout APDU", "end SUCCESS", "timeout DISCONNECTION",
                "timeout FRAGMENT"), heard);
        // The APDU joined from the fragment sent at 99 ms reached the card whole.
        assertArrayEquals(HexUtils.toBytes("00A404000AA0000004400001010001"), apdus.get(0));
    }
}
