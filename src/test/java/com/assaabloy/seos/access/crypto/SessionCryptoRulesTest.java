/*
 * Checks SymmetricKeyBc with a fixed AES-128 key: known CMAC output, padded and unpadded
 * encryption, key derivation and key wrapping. It also reads and writes AuthenticationTemplate
 * TLVs. The derivation check spells out its input in full, so a change to the label, counter or
 * context layout fails it.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.util.SeosException;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

public class SessionCryptoRulesTest {

    private static final SymmetricKeyBc KEY = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, HexUtils.toBytes("2b7e151628aed2a6abf7158809cf4f3c"));

    @Test
    public void keysEncryptMacDeriveAndWrap() {
        // RFC 4493, example 1
        assertEquals("bb1d6929e95937287fa37d129b756746", HexUtils.toHex(KEY.cmac(new byte[0])));

        byte[] iv = new byte[16];
        // With padding, 3 bytes fill one 16-byte block, and decrypt strips the padding again.
        byte[] padded = KEY.encrypt("abc".getBytes(), iv, true);
        assertEquals(16, padded.length);
        assertArrayEquals("abc".getBytes(), KEY.decrypt(padded, iv, true));

        byte[] label = HexUtils.toBytes("0000000000000000000000 04 00 0080");
        SymmetricKey derived = KEY.deriveNIST_800_108(label, 1, new byte[]{9});
        // The label, counter 01 and context 09 joined together give one CMAC block, and that block
        // is the 16-byte derived key.
        assertArrayEquals(KEY.cmac(HexUtils.toBytes("0000000000000000000000 04 00 0080 01 09")), derived.getBytes());
        assertNotEquals(HexUtils.toHex(derived.getBytes()), HexUtils.toHex(KEY.deriveNIST_800_108(label, 1, new byte[]{8}).getBytes()));

        // One wrapped 16-byte key comes out as 32 bytes. Decrypting them without padding under a
        // zero IV returns the key in the first 16.
        byte[] wrapped = KEY.protect(Collections.<SymmetricKey>singletonList(derived));
        assertEquals(32, wrapped.length);
        assertArrayEquals(derived.getBytes(), java.util.Arrays.copyOf(KEY.decrypt(wrapped, iv, false), 16));
    }

    @Test
    public void aBlockThatIsNotWholeIsRefused() {
        try {
            // Without padding, 15 bytes are not a whole AES block.
            KEY.encrypt(new byte[15], new byte[16], false);
            fail();
        } catch (SeosException expected) {
        }
    }

    @Test
    public void authenticationTemplatesAreReadAndWritten() {
        // An empty challenge entry, 81 00, inside a 7c template of length 2.
        assertEquals("7c028100", HexUtils.toHex(new AuthenticationTemplate(AuthenticationTemplate.CHALLENGE_TAG).toByteArray()));

        // 7c holds a5, which holds 85 and 89, and getContent finds these nested entries by tag.
        AuthenticationTemplate keys = AuthenticationTemplate.parse(HexUtils.toBytes("7c0a a508 8502 0102 8902 0304"));
        assertArrayEquals(new byte[]{1, 2}, keys.getContent(AuthenticationTemplate.SESSION_ENC));
        assertArrayEquals(new byte[]{3, 4}, keys.getContent(AuthenticationTemplate.SESSION_SSC));
        assertFalse(keys.containsTag(AuthenticationTemplate.SESSION_KEK_ENC));

        // 7d is the wrong outer tag, and 7c05 claims five bytes where only two follow.
        for (String bad : new String[]{"7d028100", "7c058100"}) {
            try {
                AuthenticationTemplate.parse(HexUtils.toBytes(bad));
                fail(bad);
            } catch (SeosException expected) {
            }
        }
    }
}
