/*
 * Builds an offline script that writes one data object under secure messaging, then decrypts it
 * with a parser holding the same parameters. The script puts selection and authentication steps
 * ahead of the added command. The parser returns only the payload commands in plain form and keeps
 * any command it has nothing to decrypt.
 */
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.auth.PlainAuthenticationKeyset;
import com.assaabloy.seos.access.auth.PlainPrivacyKeyset;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SeosTag;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SeosOfflineScriptTest {

    /**
     * Returns a new parameter set on each call, so the script and the parser share no object. The
     * same 16-byte key serves as both privacy keys and both authentication keys.
     */
    private static ScriptParameters parameters() {
        byte[] key = HexUtils.toBytes("404142434445464748494a4b4c4d4e4f");
        return new ScriptParameters.Builder()
                .setSelection(Select.selectGdf())
                .setPrivacyKeyset(new PlainPrivacyKeyset(KeyNumber.KEY_0, key, key))
                .setAuthenticationKeyset(new PlainAuthenticationKeyset(KeyNumber.KEY_1, false, key, key), 7)
                .setDiversifier(new Diversifier(HexUtils.toBytes("0102030405060708")))
                .setCardAlgorithms(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256)
                .enableTestVectors()
                .build();
    }

    @Test
    public void aGeneratedScriptIsSecuredAndReadsBackPlain() {
        DataObject data = new DataObject(new SeosTag(0xDF20), "open sesame".getBytes());
        SeosOfflineScript script = new SeosOfflineScript(parameters());
        script.addScriptCommand(Commands.putSeosObject(data));
        List<ApduCommand> apdus = script.generateScript();

        // select AID, select GDF, get challenge, authenticate, then the secured PUT DATA
        assertEquals(5, apdus.size());
        assertTrue(apdus.get(0).isSelectAid());
        ApduCommand securedPut = apdus.get(4);
        assertTrue(securedPut.usesSecureMessaging());
        // The TLV-encoded object must not appear in clear anywhere in the secured command data.
        assertFalse(HexUtils.toHex(securedPut.getData()).contains(HexUtils.toHex(data.tlvEncode())));
        // Once generateScript has run, the script reports non-null session keys.
        assertNotNull(script.sessionKeys());

        // A command without data stays in the script
        apdus = new ArrayList<>(apdus);
        apdus.add(ApduCommand.parseHexString("0084000008"));
        // The parser drops the selection and authentication steps, so five generated APDUs plus
        // the one appended become two plain commands.
        List<ApduCommand> plain = new SeosOfflineScriptParser(parameters()).decrypt(apdus);
        assertEquals(2, plain.size());
        assertFalse(plain.get(0).usesSecureMessaging());
        assertEquals(HexUtils.toHex(data.tlvEncode()), HexUtils.toHex(plain.get(0).getData()));
        assertEquals("0084000008", plain.get(1).toHexString());
    }
}
