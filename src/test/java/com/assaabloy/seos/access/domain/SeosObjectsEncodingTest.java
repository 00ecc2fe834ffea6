/*
 * Exercises how Seos objects are encoded. It covers an ADF turned into application management
 * request data, metadata and data objects sent through SeosOutputStream and SeosInputStream,
 * building a GET DATA command, and the rules for tags and key numbers. SeosInputStream.readObject
 * picks each object's class from its tag, returns null at the end of input and throws IOException
 * when a length runs past the data. The last test changes the JVM default time zone and restores
 * it in a finally block.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SeosObjectsEncodingTest {

    /**
     * One permission entry for KEY_1 with both flags false, used as both access lists of every
     * object.
     */
    private static final List<KeyPermission> KEY_1 = Collections.singletonList(new KeyPermission(KeyNumber.KEY_1, false, false));

    @Test
    public void applicationManagementDataCarriesEveryObjectOfTheAdf() throws IOException {
        Oid oid = Oid.fromDotNotation("1.3.6.1.4.1.99.1");
        DataObject data = new DataObject(new SeosTag(0xDF20), "payload".getBytes());
        Adf adf = new Adf.Builder()
                .withOid(oid)
                .withDiversifier(new Diversifier(HexUtils.toBytes("0102030405060708")))
                .withSeosObject(data, KEY_1, KEY_1)
                .withSeosObject(new Otp.Builder().withCounter(5).withSecret(KeyNumber.KEY_2).build(), KEY_1, KEY_1)
                .build();

        // The request data is a single object tagged 0x61 that wraps all the ADF's objects.
        SeosObject amr = new SeosInputStream(adf.toApplicationManagementRequestData(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, 0)).readObject();
        assertEquals(0x61, amr.seosTag().tag());

        List<SeosObject> objects = new ArrayList<>();
        SeosInputStream in = new SeosInputStream(amr.seosData());
        // Reads until readObject returns null at the end of the wrapped data.
        for (SeosObject object = in.readObject(); object != null; object = in.readObject()) {
            objects.add(object);
        }
        // The OID comes first and the diversifier second.
        assertEquals(oid, objects.get(0));
        assertTrue(objects.get(1) instanceof Diversifier);
        assertTrue(objects.contains(data));
        Otp otp = null;
        AccessListObject put = null;
        // Keeps the last Otp seen and the access list tagged as PUT.
        for (SeosObject object : objects) {
            otp = object instanceof Otp ? (Otp) object : otp;
            put = object instanceof AccessListObject && object.seosTag().equals(AccessListObject.AccessType.PUT.seosTag()) ? (AccessListObject) object : put;
        }
        assertEquals(HexUtils.toHex(new Otp.Builder().withCounter(5).withSecret(KeyNumber.KEY_2).build().seosData()), HexUtils.toHex(otp.seosData()));
        // The PUT list maps the data object's tag to KEY_1.
        assertEquals(KEY_1, put.getPermissionsForTag(data.seosTag()));
    }

    @Test
    public void metadataAndDataObjectsGoThroughTheStreamsAndGetData() throws IOException {
        Metadata metadata = new Metadata.Builder(MetadataFormat.SPECIFICATION)
                .withOid(HexUtils.toBytes("2b0601040163"))
                .withCredentialType(Metadata.CredentialType.SEOS)
                .withLabel("Front door")
                .withCardNumber("1234")
                .build();
        SeosOutputStream out = new SeosOutputStream();
        out.writeSeosObject(metadata);
        // The stream returns a Metadata instance, chosen by its tag.
        Metadata read = (Metadata) new SeosInputStream(out.toByteArray()).readObject();
        assertEquals("Front door", read.label());
        assertEquals("1234", read.cardNumber());
        assertArrayEquals(metadata.oid(), read.oid());

        Command<DataObject> get = Commands.getSeosObject(SeosObjects.dataObject(new SeosTag(0xFF01)));
        // 00 cb 3f ff, then Lc 04, then 5c 02 ff01 naming the wanted tag, then Le 00.
        assertEquals("00cb3fff045c02ff0100", get.createCommand(null).toHexString());
        // ff01, length 03, then the three data bytes.
        DataObject answer = get.parseResponse(HexUtils.toBytes("ff0103020105"));
        assertEquals(new SeosTag(0xFF01), answer.seosTag());
        assertArrayEquals(HexUtils.toBytes("020105"), answer.seosData());
    }

    @Test
    public void reservedAndUnknownTagsAreKeptApart() throws IOException {
        try {
            // DF40 is refused as a tag for a data object.
            SeosObjects.dataObject(new SeosTag(0xDF40));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // DF7E reads back as a generic object that keeps its tag, while DF2F reads back as a
        // DataObject.
        SeosObject unknownReserved = new SeosInputStream(HexUtils.toBytes("df7e0101")).readObject();
        assertFalse(unknownReserved instanceof DataObject);
        assertEquals(0xDF7E, unknownReserved.seosTag().tag());
        assertTrue(new SeosInputStream(HexUtils.toBytes("df2f0101")).readObject() instanceof DataObject);
        assertNull(new SeosInputStream(new byte[0]).readObject());
        try {
            // The length 05 promises five bytes, but only one follows.
            new SeosInputStream(HexUtils.toBytes("df200501")).readObject();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void tagsAndKeyNumbersFollowTheirRules() {
        SeosTag keyset = KeyNumber.KEY_3.seosTag();
        assertTrue(KeyNumber.isKeysetTag(keyset));
        assertSame(KeyNumber.KEY_3, KeyNumber.fromSeosTag(keyset));
        // Both 0x83 and 0xC3 resolve to KEY_3.
        assertEquals((byte) 0x83, KeyNumber.KEY_3.keyReference(true));
        assertSame(KeyNumber.KEY_3, KeyNumber.fromKeyRef((byte) 0xC3));
        assertFalse(KeyNumber.isKeysetTag(Otp.OTP_TAG));
        try {
            KeyNumber.fromSeosTag(Otp.OTP_TAG);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0xDF6E, AccessListObject.AccessType.GET.seosTag().tagClearConstructed());
        // The low five bits of 0x91 are 0x11, which is 17.
        assertEquals(17, new SeosTag(0x91).tagNumber());
        assertEquals(0x47, Otp.OTP_TAG.tagNumber());
        assertTrue(Otp.OTP_TAG.isInSeosReservedRange());
        assertFalse(new SeosTag(0xFF01).isInSeosReservedRange());
    }

    @Test
    public void anAdfHoldsOneObjectPerTagNumber() {
        // DF20 and 9F20 share the tag number 0x20, so the builder refuses the second object.
        Adf.Builder builder = new Adf.Builder().withSeosObject(new DataObject(new SeosTag(0xDF20), new byte[]{1}), KEY_1, KEY_1);
        try {
            builder.withSeosObject(new DataObject(new SeosTag(0x9F20), new byte[]{2}), KEY_1, KEY_1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aUsStyleDateAtNoonIsReadAsUtc() throws IOException {
        final TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Encodes the date text as an implicit [4] octet string, which parseContent returns as
            // beginDate.
            byte[] beginDate = new DERTaggedObject(false, 4, new DEROctetString("3/05/2020 12:30:00 PM".getBytes())).getEncoded();
            // The PM hour 12 stays 12, and the text's month 3 matches the 2 passed to
            // createCalendar.
            assertEquals(MetadataFormat.createCalendar(2020, 2, 5, 12, 30).getTime(),
                    MetadataFormat.SPECIFICATION.parseContent(beginDate).beginDate().getTime());
        } finally {
            // Restoring the default keeps the changed zone from reaching other tests in the same
            // JVM.
            TimeZone.setDefault(zone);
        }
    }
}
