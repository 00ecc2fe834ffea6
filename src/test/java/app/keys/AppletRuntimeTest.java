/*
 * Runs a small TestApplet under JavaCardAppletManager and checks the runtime through APDUs:
 * installation from install parameters, SELECT handling, echo, chained output, Le checks, status
 * words from ISOException and transaction errors, clearing of transient arrays and the abort of a
 * transaction on selection. Each test installs a fresh applet and talks to it through send, and
 * the manager is shut down after every test. The last test runs the same applet under KeyExecutor.
 */
package app.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.junit.After;
import org.junit.Test;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.SystemException;

/**
 * The Java Card runtime of the on-device card, driven through JavaCardAppletManager as SeosApplet
 * drives it: install, select, commands, transient memory and transactions.
 */
public class AppletRuntimeTest {

    /**
     * The applet's AID; install puts its length byte in front of it, the form TestApplet.install
     * reads.
     */
    private static final byte[] AID_BYTES = HexUtils.toBytes("A000000440000101");
    private static final AID TEST_AID = new AID(AID_BYTES, (short) 0, (byte) AID_BYTES.length);
    /**
     * Lc 08 with AID_BYTES as data, then Le 00.
     */
    private static final byte[] SELECT = HexUtils.toBytes("00A4040008A00000044000010100");

    private final JavaCardAppletManager manager = new JavaCardAppletManager();

    /**
     * INS 01 echoes the data, 02 sends it twice, 03 sends it and fails with 6A88, 04 keeps the
     * data in its transient arrays, 05 sends them, 06 opens a transaction.
     */
    public static class TestApplet extends Applet {
        /**
         * Two-byte arrays, one cleared on deselect and one on reset, that INS 04 fills and INS 05
         * reads back.
         */
        private final byte[] onDeselect = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_DESELECT);
        private final byte[] onReset = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_RESET);

        public static void install(byte[] buffer, short offset, byte length) {
            // The first parameter byte is the AID length and the AID follows it, so register gets
            // offset + 1 and that length.
            new TestApplet().register(buffer, (short) (offset + 1), buffer[offset]);
        }

        @Override
        public void process(APDU apdu) {
            // A SELECT of this applet ends here and so answers with 9000 only.
            if (selectingApplet()) {
                return;
            }
            byte[] buffer = apdu.getBuffer();
            // Receives the command data into the buffer from offset 5, after the four header bytes
            // and Lc, and returns its length.
            short length = apdu.setIncomingAndReceive();
            switch (buffer[1]) {
                case 0x01:
                    apdu.setOutgoingAndSend((short) 5, length);
                    break;
                case 0x02:
                    // Two sends in one command are joined into one response, ahead of the status
                    // word.
                    apdu.setOutgoingAndSend((short) 5, length);
                    apdu.setOutgoingAndSend((short) 5, length);
                    break;
                case 0x03:
                    apdu.setOutgoingAndSend((short) 5, length);
                    // The bytes already sent stay in the response, and 6A88 becomes its status
                    // word.
                    ISOException.throwIt((short) 0x6A88);
                    break;
                case 0x04:
                    System.arraycopy(buffer, 5, onDeselect, 0, 2);
                    System.arraycopy(buffer, 5, onReset, 0, 2);
                    break;
                case 0x05:
                    // Deselect array first, then reset array, in a four-byte answer.
                    System.arraycopy(onDeselect, 0, buffer, 0, 2);
                    System.arraycopy(onReset, 0, buffer, 2, 2);
                    apdu.setOutgoingAndSend((short) 0, (short) 4);
                    break;
                case 0x06:
                    // Neither committed nor aborted here; the test checks that selection aborts
                    // it.
                    JCSystem.beginTransaction();
                    break;
                default:
                    ISOException.throwIt((short) 0x6D00);
            }
        }
    }

    @After
    public void shutDown() {
        manager.shutdown();
    }

    private void install() {
        byte[] parameters = new byte[AID_BYTES.length + 1];
        parameters[0] = (byte) AID_BYTES.length;
        System.arraycopy(AID_BYTES, 0, parameters, 1, AID_BYTES.length);
        manager.createAppletWithParams(TEST_AID, TestApplet::install, parameters, (short) 0, (byte) parameters.length);
    }

    private String send(String apdu) {
        // Every command, not just SELECT, is wrapped in SelectCommand; the hex is uppercased to
        // match the expected strings.
        return HexUtils.toHex(manager.sendCommandOrThrow(new SelectCommand(HexUtils.toBytes(apdu))).getData()).toUpperCase();
    }

    @Test
    public void installsSelectsAndDispatches() {
        install();
        assertTrue(manager.getApplet(TEST_AID) instanceof TestApplet);
        // lookupAid finds the installed AID from its raw bytes.
        assertEquals(TEST_AID, manager.lookupAid(AID_BYTES, (short) 0, (byte) AID_BYTES.length));

        assertEquals("9000", HexUtils.toHex(manager.sendCommandOrThrow(new SelectCommand(SELECT)).getData()));
        // INS 01 with Lc 03 echoes 010203 before 9000.
        assertEquals("0102039000", send("0001000003010203"));
    }

    @Test
    public void responsesAreChainedAndCheckedAgainstLe() {
        install();
        send(HexUtils.toHex(SELECT));

        // INS 02 sends AABB twice.
        assertEquals("AABBAABB9000", send("0002000002AABB"));
        // Le 3 is less than the 4 bytes sent: 6700 after them
        assertEquals("AABBAABB6700", send("0002000002AABB03"));
        // Output sent before an ISOException comes ahead of its status word
        assertEquals("AABB6A88", send("0003000002AABB"));
        // INS FF is unknown, so the default case throws 6D00.
        assertEquals("6D00", send("00FF0000"));
    }

    @Test
    public void unknownAppletsAndAids() {
        install();
        // No applet selected yet
        assertEquals("6985", send("00010000"));
        // A SELECT for an AID that is not installed gives null from sendCommand, while
        // sendCommandOrThrow throws ILLEGAL_AID.
        assertNull(manager.sendCommand(new SelectCommand(HexUtils.toBytes("00A4040005A00000044100"))));
        try {
            manager.sendCommandOrThrow(new SelectCommand(HexUtils.toBytes("00A4040005A00000044100")));
            fail();
        } catch (SystemException e) {
            assertEquals(SystemException.ILLEGAL_AID, e.getReason());
        }
        try {
            // The first five bytes of the installed AID do not select it as a partial AID.
            manager.selectApplet(new AID(AID_BYTES, (short) 0, (byte) 5));
            fail();
        } catch (SystemException e) {
            assertEquals(SystemException.ILLEGAL_AID, e.getReason());
        }
    }

    @Test
    public void aidOfFourBytesIsRefused() {
        byte[] parameters = HexUtils.toBytes("04A0000004");
        try {
            // The AID in the parameters is four bytes; creation fails with a RuntimeException
            // whose message ends with Java Card reason 1.
            manager.createAppletWithParams(new AID(parameters, (short) 1, (byte) 4), TestApplet::install, parameters, (short) 0, (byte) 5);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Javacard reason: 1"));
        }
    }

    @Test
    public void transientArraysAreClearedOnSelection() {
        install();
        send(HexUtils.toHex(SELECT));
        send("0004000002AABB");
        // INS 04 stored AABB in both arrays, so INS 05 gives it twice.
        assertEquals("AABBAABB9000", send("00050000"));

        // A SELECT command clears what is cleared on deselect
        send(HexUtils.toHex(SELECT));
        // Only the deselect half is zeroed.
        assertEquals("0000AABB9000", send("00050000"));

        // Selecting by AID also clears what is cleared on reset
        send("0004000002CCDD");
        assertEquals("9000", HexUtils.toHex(manager.selectApplet(TEST_AID).getData()));
        // CCDD went into both arrays, and both are zeroed.
        assertEquals("000000009000", send("00050000"));
    }

    @Test
    public void openTransactionIsAbortedBySelection() {
        install();
        send(HexUtils.toHex(SELECT));

        assertEquals("9000", send("00060000"));
        // The depth is read through JCSystem.
        assertEquals(1, JCSystem.getTransactionDepth());
        // A transaction does not nest: TransactionException IN_PROGRESS
        assertEquals("0001", send("00060000"));

        send(HexUtils.toHex(SELECT));
        // Selection aborted the open transaction, back to depth 0.
        assertEquals(0, JCSystem.getTransactionDepth());
    }

    @Test
    public void keyExecutorRunsTheSameCard() {
        KeyExecutor executor = new KeyExecutor();
        try {
            // The same length byte and AID that install builds.
            byte[] parameters = HexUtils.toBytes("08A000000440000101");
            executor.createAppletWithParams(TEST_AID, TestApplet::install, parameters, (short) 0, (byte) parameters.length);
            assertEquals("9000", HexUtils.toHex(executor.selectApplet(TEST_AID).getData()));
            assertArrayEquals(HexUtils.toBytes("0102039000"),
                    executor.sendCommandOrThrow(new SelectCommand(HexUtils.toBytes("0001000003010203"))).getData());
        } finally {
            // Shut down in finally, so its runtime ends even when an assertion fails.
            executor.shutdown();
        }
    }
}
