/*
 * Each test builds its own PageStore or cipher and compares results with ZeroKeyCipher, expected
 * status words, transaction depth or fixed values. Test data comes from Random seeded with the
 * requested length, so equal lengths give equal bytes on every run and across tests.
 */
package app.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;

/**
 * The file system applet's pages and their cipher (Java Card AES on Bouncy Castle), the card's
 * fallback page cipher (AesCbcStealingCipher), the EAX cipher of the stored state and the card's
 * CRC-32.
 */
public class PageStoreTest {

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /**
     * Reads the first length bytes of a page into a new array.
     */
    private static byte[] page(PageStore store, int index, int length) {
        byte[] bytes = new byte[length];
        store.readFromPage((short) index, (short) 0, bytes, (short) 0, (short) length);
        return bytes;
    }

    @Test
    public void pageCipherMatchesTheStealingCipher() {
        PageStore store = new PageStore((short) 2);
        store.setKey(new byte[16], (short) 0);
        ZeroKeyCipher zeroKeyCipher = new ZeroKeyCipher();

        byte[] blocks = randomBytes(32);
        // 32 bytes are two whole AES blocks, so no stealing is needed.
        store.writeToPage(blocks, (short) 0, (short) 1, (short) 0, (short) 32);
        store.encryptPage((short) 1, (short) 0, (short) 32);
        assertArrayEquals(zeroKeyCipher.encrypt(blocks), page(store, 1, 32));

        // A partial last block is stolen from the one before it
        byte[] data = randomBytes(40);
        store.writeToPage(data, (short) 0, (short) 1, (short) 0, (short) 40);
        // 40 bytes are two blocks and 8 more, and the 48-byte buffer rounds up to three blocks.
        // Afterwards the page itself holds a 40-byte ciphertext that matches ZeroKeyCipher's.
        store.encryptPageTo((short) 1, (short) 0, (short) 40, new byte[48], (short) 0);
        byte[] encrypted = page(store, 1, 40);
        assertArrayEquals(zeroKeyCipher.encrypt(data), encrypted);
        assertArrayEquals(data, zeroKeyCipher.decrypt(encrypted));
        // Guards against a cipher that returns its input, which would pass both checks above.
        assertTrue(!Arrays.equals(data, encrypted));
    }

    @Test
    public void pagesAreAddedAndRemovedInTransactions() {
        PageStore store = new PageStore((short) 3);
        store.insertPage((short) 0, store.getNextIndex());
        store.insertPage((short) 0, store.getNextIndex());
        assertEquals(2, store.getTopIndex());
        // No transaction is left open after the inserts.
        assertEquals(0, JCSystem.getTransactionDepth());
        try {
            // Slot 3 holds the spare page above the top
            store.insertPage((short) 0, store.getNextIndex());
            fail();
        } catch (ISOException e) {
            assertEquals(ISO7816.SW_FILE_FULL, e.getReason());
        }
        try {
            // Index 0 is refused even though two pages are in use.
            store.removePage((short) 0);
            fail();
        } catch (ISOException e) {
            assertEquals(ISO7816.SW_FILE_NOT_FOUND, e.getReason());
        }

        // Inside a caller's transaction the commit is left to the caller
        JCSystem.beginTransaction();
        store.removePage((short) 1);
        assertEquals(1, JCSystem.getTransactionDepth());
        JCSystem.commitTransaction();
        // The removal takes effect once the caller commits, leaving top index 1.
        assertEquals(1, store.getTopIndex());
    }

    @Test
    public void aStoreWithoutACipherKeepsItsPagesPlain() {
        // The negative size still allows top index 2, as a size of 3 does, but encryptPage then
        // leaves the written blocks unchanged.
        PageStore store = new PageStore((short) -3);
        store.setKey(new byte[16], (short) 0);
        store.insertPage((short) 0, store.getNextIndex());
        store.insertPage((short) 0, store.getNextIndex());
        assertEquals(2, store.getTopIndex());

        byte[] blocks = randomBytes(32);
        store.writeToPage(blocks, (short) 0, (short) 2, (short) 0, (short) 32);
        store.encryptPage((short) 2, (short) 0, (short) 32);
        assertArrayEquals(blocks, page(store, 2, 32));
    }

    @Test
    public void theChecksumIsIso3309sCrc32() {
        Crc32Checksum checksum = new Crc32Checksum();
        // Start value FFFFFFFF and the final inversion give fc891918 for the digits 1 to 9;
        // HexUtils.toHex gives lower case here.
        checksum.init(HexUtils.toBytes("FFFFFFFF"), (short) 0, (short) 4);
        byte[] data = "123456789".getBytes();
        byte[] crc = new byte[4];
        assertEquals(4, checksum.doFinal(data, (short) 0, (short) data.length, crc, (short) 0));
        assertEquals("fc891918", HexUtils.toHex(crc));
    }

    @Test
    public void eaxDetectsAWrongKey() {
        byte[] key = randomBytes(16);
        // The nonce comes from EaxCipher, the key and plaintext from the seeded helper.
        byte[] nonce = EaxCipher.randomBytes(16);
        byte[] plaintext = randomBytes(100);
        byte[] ciphertext = EaxCipher.encrypt(plaintext, key, nonce);
        assertArrayEquals(plaintext, EaxCipher.decrypt(ciphertext, key, nonce));
        try {
            // Decrypting with a different key must be refused with DATA_STORAGE_DECRYPTION_FAILED
            // rather than return data.
            EaxCipher.decrypt(ciphertext, new byte[16], nonce);
            fail();
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e.getErrorCode());
        }
    }
}
