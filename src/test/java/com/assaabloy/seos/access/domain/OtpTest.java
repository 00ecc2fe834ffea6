/*
 * Parses OTP values and counters from card responses, and checks that each kind of value refuses
 * the other kind's formatting.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class OtpTest {

    @Test
    public void otpValuesAndCountersAreReadFromTheCard() {
        // A 6-byte value holds one digit per byte.
        OtpValue digits = Commands.getSeosObject(SeosObjects.OTP_VALUE).parseResponse(HexUtils.toBytes("8f06000102030405"));
        assertEquals("012345", digits.formatted());

        // the HMAC-SHA-1 value of RFC 4226's truncation example
        OtpValue mac = Commands.getSeosObject(SeosObjects.OTP_VALUE).parseResponse(HexUtils.toBytes("8f14 1f8698690e02ca16618550ef7f19da8e945b555a"));
        // A 20-byte value is truncated down to six decimal digits.
        assertEquals("872921", mac.rawFormatted(6));

        // The eight counter bytes are big-endian, so 0x0102 gives 258.
        OtpCounter counter = Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE).parseResponse(HexUtils.toBytes("80080000000000000102"));
        assertEquals(258, counter.counter());
    }

    @Test
    public void anOtpValueIsReadOnlyInItsOwnFormat() {
        // formatted suits 6-byte digit values and rawFormatted suits 20-byte values; calling the
        // other one throws IllegalStateException.
        OtpValue digits = new OtpValue(new byte[]{1, 2, 3, 4, 5, 6});
        try {
            digits.rawFormatted(6);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            new OtpValue(new byte[20]).formatted();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
