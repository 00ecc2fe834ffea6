/*
 * Tests building and parsing APDU commands, splitting responses into data and a status word, and
 * how status words are matched and classified.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ApduTest {

    @Test
    public void buildsParsesAndAnswersAnApdu() {
        ApduCommand select = SeosApduFactory.selectAidCommand(HexUtils.toBytes("A0000004400001010001"));
        // CLA 00, INS a4, P1 04, P2 00, Lc 0a for the 10-byte AID, then the AID, then Le 00.
        assertEquals("00a404000aa000000440000101000100", select.toHexString());
        assertEquals(select, ApduCommand.parse(select.toBytes()));

        // Spaces are ignored. The last two bytes, 61 10, are the status word, which leaves 0102 as
        // data.
        ApduResult result = ApduResult.parseHexString("0102 6110");
        assertTrue(result.isMoreDataStatus());
        assertArrayEquals(new byte[]{1, 2}, result.data());
        // SW2 of 61 10 becomes the Le of the GET RESPONSE, so it asks for the 0x10 remaining
        // bytes.
        assertEquals("00c0000010", SeosApduFactory.getResponseCommand(result.status()).toHexString());

        ApduResult done = new ApduResult(HexUtils.toBytes("9000"));
        assertSame(StatusWord.NO_ERROR, done.status());
        assertTrue(done.isValidStatus());
        assertFalse(done.hasData());
    }

    @Test
    public void statusWordsAreSharedInstancesAndCountsAreKept() {
        assertSame(StatusWord.FILE_NOT_FOUND, StatusWord.parse(HexUtils.toBytes("6a82")));
        assertSame(StatusWord.UNKNOWN, StatusWord.parse(HexUtils.toBytes("6f00")));
        // The parsed word equals BYTES_REMAINING yet keeps its own count, here 0xfe.
        StatusWord remaining = StatusWord.parse(HexUtils.toBytes("61fe"));
        assertEquals(StatusWord.BYTES_REMAINING, remaining);
        assertEquals((byte) 0xfe, remaining.bytesRemaining());
        assertEquals("61fe", remaining.toHexString());
        assertEquals(StatusWord.CORRECT_LENGTH, StatusWord.parse(HexUtils.toBytes("6c10")));
        // Only the exact 9000 is NO_ERROR.
        assertNotEquals(StatusWord.NO_ERROR, StatusWord.parse(HexUtils.toBytes("9001")));
    }

    @Test
    public void badStatusWordsAreErrors() {
        ApduResult notFound = ApduResult.parseHexString("6a82");
        assertTrue(notFound.isFileNotFoundStatus());
        assertTrue(notFound.isErrorStatus());
        // A warning such as 6283 counts as an error even when data comes with it.
        assertTrue(ApduResult.parseHexString("010203 6283").isErrorStatus());
        try {
            // A status word needs two bytes.
            StatusWord.parse(new byte[]{(byte) 0x90});
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void wrongLengthsAreRefused() {
        try {
            // Lc says 5, but only 4 data bytes follow.
            ApduCommand.parseHexString("00a4040005a0000004");
            fail();
        } catch (SeosException expected) {
        }
        try {
            // 256 data bytes exceed what a one-byte Lc can state; the command is refused only when
            // it is encoded, not when it is built.
            new ApduCommand((byte) 0, (byte) 0xdb, (byte) 0, (byte) 0, new byte[256], null).toBytes();
            fail();
        } catch (IllegalStateException expected) {
        }
        ApduCommand caseTwo = ApduCommand.parseHexString("00c0000010");
        // Five bytes with no data make the last byte the Le.
        assertEquals(Byte.valueOf((byte) 0x10), caseTwo.getLe());
        assertEquals(0, caseTwo.getData().length);
    }
}
