/*
 * Drives HceService the way Android does, through processCommandApdu and onDeactivated, but in
 * front of a fake card. ServiceUnderTest takes its MobileKeys from a static field. setUp fills
 * that field with a dynamic proxy whose reader session records every command and answers with
 * fixed status words. Each test checks three outcomes: the APDUs the card received, the listener
 * events broadcast to the receiver registered in setUp, and the card-open flag and readback count
 * the proxy keeps. Broadcasts are delivered only when the main looper is idled, so each test idles
 * it before checking events.
 */
package com.assaabloy.mobilekeys.api.hce;

import android.content.Context;
import android.nfc.cardemulation.HostApduService;
import android.os.PowerManager;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * HceService as Android drives it, in front of a card that opens (the device's card stops on a hidden
 * string before it can: see HceJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class HceServiceTest {

    private static final String SELECT_CARD = "00a404000aa000000440000101000100";
    private static final String GET_DATA = "00ca010100";

    /**
     * Listener callbacks in arrival order, such as "opened", "closed 1" or an info type name.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Hex of every command the fake card processed, in order.
     */
    private final List<String> cardCommands = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private HceConnectionCallback callback;
    /**
     * Number of scheduleReadback calls the proxy received.
     */
    private int readbacks;
    /**
     * Set by openReaderSession and cleared by the card's close; it is also what the card's
     * isSessionOpen reports.
     */
    private boolean cardOpen;

    /** Android creates the service; the keys it finds are the test's. */
    public static class ServiceUnderTest extends HceService {
        /**
         * Static because Robolectric builds the service with its own constructor, which leaves no
         * way to pass keys in; tests may swap it after the service exists.
         */
        static MobileKeys keys;

        @Override
        MobileKeys getMobileKeys() {
            return keys;
        }
    }

    @Before
    public void setUp() {
        // Filled again for every test, since keysThatComeAfterTheServiceWasCreatedAreUsed changes
        // this static field.
        ServiceUnderTest.keys = keys();
        callback = new HceConnectionCallback(context);
        callback.registerReceiver(new HceConnectionListener() {
            @Override
            public void onHceSessionOpened() {
                events.add("opened");
            }

            @Override
            public void onHceSessionClosed(int reason) {
                events.add("closed " + reason);
            }

            @Override
            public void onHceSessionInfo(HceConnectionEvent.HceConnectionInfoType info) {
                events.add(info.name());
            }
        });
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's listener from collecting the broadcasts of later tests.
        callback.unregisterReceiver();
    }

    @Test
    public void aReaderSessionSelectsTheCardTalksToItAndEnds() {
        HceService service = Robolectric.buildService(ServiceUnderTest.class).create().get();

        // The fake card returns only 9000 to the SELECT, so the service builds the rest. 6f 0c is
        // a 12-byte template holding 84 0a plus the 10 AID bytes (2 + 10 = 12), followed by 9000.
        assertEquals("6f0c840aa00000044000010100019000", send(service, SELECT_CARD));
        assertEquals("01029000", send(service, GET_DATA));
        service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED);
        shadowOf(context.getMainLooper()).idle();

        // The SELECT itself reaches the card too, ahead of the GET DATA.
        assertEquals(Arrays.asList("00a404000aa000000440000101000100", GET_DATA), cardCommands);
        // DEACTIVATION_DESELECTED is Android's reason 1, and it appears unchanged in the closed
        // event.
        assertEquals(Arrays.asList("opened", "closed 1"), events);
        assertFalse(cardOpen);
        assertEquals(1, readbacks);
    }

    @Test
    public void withTheScreenOffTheReaderGetsNoAnswer() {
        // With a non-interactive screen the service answers null and opens no session.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        HceService service = Robolectric.buildService(ServiceUnderTest.class).create().get();

        assertNull(service.processCommandApdu(HexUtils.toBytes(SELECT_CARD), null));
        shadowOf(context.getMainLooper()).idle();
        assertEquals(Arrays.asList(), events);
        assertFalse(cardOpen);
    }

    @Test
    public void mistakesOfTheReaderAreAnsweredWithoutTheCard() {
        HceService service = Robolectric.buildService(ServiceUnderTest.class).create().get();

        // A SELECT for another, 7-byte AID gets 6a82 and a truncated SELECT gets 6700, and neither
        // reaches the card. The first APDU still opens a session, and each refusal is reported as
        // an info event.
        assertEquals("6a82", send(service, "00a4040007a000000003101000"));
        assertEquals("6700", send(service, "00a404"));
        shadowOf(context.getMainLooper()).idle();

        assertEquals(Arrays.asList(), cardCommands);
        assertEquals(Arrays.asList("opened", "INFO_FILE_NOT_FOUND", "INFO_WRONG_LENGTH"), events);
        // a count in the card's status word still names its kind
        assertEquals(HceConnectionEvent.HceConnectionInfoType.INFO_BYTES_REMAINING,
                HceConnectionEvent.HceConnectionInfoType.fromStatusWord(StatusWord.parse(HexUtils.toBytes("6110"))));
    }

    @Test
    public void anApduBeforeAnySelectOpensTheSessionAndGoesToTheCard() {
        HceService service = Robolectric.buildService(ServiceUnderTest.class).create().get();

        // The card's data and status word pass through unchanged.
        assertEquals("01029000", send(service, GET_DATA));
        shadowOf(context.getMainLooper()).idle();
        assertEquals(Arrays.asList(GET_DATA), cardCommands);
        assertEquals(Arrays.asList("opened"), events);
    }

    @Test
    public void deactivationClosesOnlyAnOpenSessionAndTheNextApduOpensANewOne() {
        HceService service = Robolectric.buildService(ServiceUnderTest.class).create().get();

        // With no open session, this first deactivation emits nothing. Only the second one, after
        // a SELECT, closes with reason 0 (DEACTIVATION_LINK_LOSS) and schedules the single
        // readback.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        send(service, SELECT_CARD);
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        send(service, SELECT_CARD);
        shadowOf(context.getMainLooper()).idle();

        assertEquals(Arrays.asList("opened", "closed 0", "opened"), events);
        assertEquals(1, readbacks);
    }

    @Test
    public void keysThatComeAfterTheServiceWasCreatedAreUsed() {
        MobileKeys keys = ServiceUnderTest.keys;
        ServiceUnderTest.keys = null;
        HceService service = Robolectric.buildService(ServiceUnderTest.class).create().get();

        // Without keys the SELECT is refused with 6a82 and no session opens. The keys are looked
        // up again for each APDU, so the second SELECT succeeds.
        assertEquals("6a82", send(service, SELECT_CARD));
        ServiceUnderTest.keys = keys;
        assertEquals("6f0c840aa00000044000010100019000", send(service, SELECT_CARD));
        shadowOf(context.getMainLooper()).idle();
        assertEquals(Arrays.asList("opened"), events);
    }

    private String send(HceService service, String apdu) {
        return HexUtils.toHex(service.processCommandApdu(HexUtils.toBytes(apdu), null));
    }

    /** Keys whose reader session is a card answering 9000 to a SELECT and 0102 9000 to anything else. */
    private MobileKeys keys() {
        // Answers 9000 to any SELECT AID, and the data 0102 followed by 9000 to anything else.
        final ReaderSession card = new ReaderSession() {
            @Override
            public ApduResult process(ApduCommand command) {
                cardCommands.add(command.toHexString());
                return ApduResult.parseHexString(command.isSelectAid() ? "9000" : "01029000");
            }

            @Override
            public void close() {
                cardOpen = false;
            }

            @Override
            public boolean isSessionOpen() {
                return cardOpen;
            }
        };
        // Only openReaderSession and scheduleReadback are implemented; any other MobileKeys call
        // the service makes throws and fails the test.
        return (MobileKeys) Proxy.newProxyInstance(MobileKeys.class.getClassLoader(), new Class<?>[]{MobileKeys.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("openReaderSession")) {
                        cardOpen = true;
                        return card;
                    }
                    if (method.getName().equals("scheduleReadback")) {
                        readbacks++;
                        return null;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
