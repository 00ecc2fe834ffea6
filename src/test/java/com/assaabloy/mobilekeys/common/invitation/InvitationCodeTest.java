/*
 * Checks the text form of invitation codes: a generated code, the environment it carries, and the
 * shapes that are refused.
 */
package com.assaabloy.mobilekeys.common.invitation;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class InvitationCodeTest {

    @Test
    public void aNewCodeCarriesItsEnvironment() {
        // The code has four hyphen-separated groups of four symbols, and its 16 symbols decode to
        // 10 bytes.
        String code = new InvitationCode(4).formatEncoded();
        assertTrue(code.matches("[A-Z2-7]{4}(-[A-Z2-7]{4}){3}"));
        assertFalse(code.matches(".*[10IO].*"));
        assertTrue(InvitationCode.validateCodeFormat(code));
        // Hyphens are optional when the environment is read.
        assertEquals(4, InvitationCode.environmentFromCode(code));
        assertEquals(4, InvitationCode.environmentFromCode(code.replace("-", "")));
        assertEquals(10, InvitationCode.decode(code).length);
    }

    @Test
    public void malformedCodesAreRefused() {
        assertFalse(InvitationCode.validateCodeFormat(null));
        assertFalse(InvitationCode.validateCodeFormat("ABCD-EFGH-JKLM"));
        assertFalse(InvitationCode.validateCodeFormat("ABCD-EFGH-JKLM-NPQRS"));
        try {
            // Sixteen letters from the code alphabet, without hyphens, are still refused by
            // decode.
            InvitationCode.decode("ABCDEFGHJKLMNPQR");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            new InvitationCode(16);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
