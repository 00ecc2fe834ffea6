/*
 * Checks that ApduFragmenter's split and parse and FragmentAssembler's reassembly undo each other,
 * that the assembler rejects a gap or a lost first fragment, and the size limit of an
 * end-of-transaction fragment.
 */
package app.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * APDUs split into BLE profile fragments and put together again.
 */
public class ApduFragmenterTest {

    private final ApduFragmenter fragmenter = new ApduFragmenter();

    private static byte[] apdu(int length) {
        byte[] apdu = new byte[length];
        // Seeded with the length, so each size gives the same bytes on every run.
        new Random(length).nextBytes(apdu);
        return apdu;
    }

    @Test
    public void fragmentsAreReassembled() {
        byte[] apdu = apdu(50);
        List<ProfileFragment> fragments = fragmenter.splitApdu(apdu);
        // With 20-byte fragments, one header byte and 19 payload bytes each, 50 bytes split as 19,
        // 19 and 12, so three fragments.
        assertEquals(3, fragments.size());

        FragmentAssembler assembler = new FragmentAssembler();
        for (ProfileFragment fragment : fragments) {
            // Each fragment goes to raw bytes and is parsed back, so the wire format's round trip
            // is covered too.
            assembler.addFragment(fragmenter.parseFragment(fragment.toBytes()));
        }
        assertTrue(assembler.isComplete());
        assertArrayEquals(apdu, assembler.takeBuffer());
    }

    @Test
    public void aMissingFragmentIsDetected() {
        List<ProfileFragment> fragments = fragmenter.splitApdu(apdu(50));
        FragmentAssembler assembler = new FragmentAssembler();
        // Skipping the second fragment throws, as does starting with a fragment that is not the
        // first.
        assembler.addFragment(fragments.get(0));
        try {
            assembler.addFragment(fragments.get(2));
            fail();
        } catch (MobileKeysRuntimeException e) {
            assertTrue(e.getMessage().startsWith("Missing fragment"));
        }
        try {
            // A fresh assembler has seen no first fragment.
            new FragmentAssembler().addFragment(fragments.get(1));
            fail();
        } catch (MobileKeysRuntimeException e) {
            assertEquals("Lost initial APDU fragment", e.getMessage());
        }
    }

    @Test
    public void anEndOfTransactionFitsTheMtuWithItsHeaderAndResultCode() {
        // MTU 23: a fragment of 20 bytes, so one header byte, the result code and 18 payload bytes
        byte[] raw = fragmenter.splitExtension(new EndOfTransactionFragment((byte) 0, apdu(18))).get(0).toBytes();
        // Parsing the raw fragment gives back the same bytes.
        assertArrayEquals(raw, fragmenter.parseFragment(raw).toBytes());
        try {
            // One more payload byte would need 21 bytes, over the 20 that fit.
            fragmenter.splitExtension(new EndOfTransactionFragment((byte) 0, apdu(19)));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
