/*
 * Models an AKE authentication keyset: a private key, a certificate and an IFD root public key,
 * plus keyset flags from KeysetObject. seosData writes three TLVs (80 private key, A1 certificate,
 * 82 uncompressed root point), wraps them in an A0 TLV and places that directly after the encoded
 * flags. The nested Parser reverses this. It strips the flag bytes, reads the A0 object, then
 * reads its three children in the same order. The constructor checks each key and the certificate
 * with DataValidator.notNull.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.crypto.EccPrivateKey;
import com.assaabloy.seos.access.crypto.EccPrivateKeyBc;
import com.assaabloy.seos.access.crypto.EccPublicKey;
import com.assaabloy.seos.access.crypto.EccPublicKeyBc;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.Arrays;

public class AkeKeysetObject extends KeysetObject<AuthenticationKeysetFlags> {

    /**
     * These single-byte tags are used only when writing. The parser picks the children by position
     * and never compares their tags.
     */
    public static final byte[] PUBLIC_KEY_TAG = HexUtils.toBytes("82");
    public static final byte[] CERTIFICATE_TAG = HexUtils.toBytes("A1");
    public static final byte[] PRIVATE_KEY_TAG = HexUtils.toBytes("80");
    public static final byte[] AKE_STRUCTURE_TAG = HexUtils.toBytes("A0");

    private final EccPrivateKey privateKey;
    private final AkeCertificate certificate;
    private final EccPublicKey ifdRootKey;

    /**
     * Create an AKE keyset object.
     * 
     * @param keyNumber of this keyset
     * @param flags for this keyset
     * @param privateKey this keyset's private key
     * @param certificate for this keyset
     * @param ifdRootKey public part of the root key
     */
	public AkeKeysetObject(KeyNumber keyNumber,
	                       AuthenticationKeysetFlags flags,
	                       EccPrivateKey privateKey,
	                       AkeCertificate certificate,
	                       EccPublicKey ifdRootKey) {

        super(keyNumber, flags);

        DataValidator.notNull(privateKey, "privateKeyFlags");
        DataValidator.notNull(certificate, "certificate");
        DataValidator.notNull(ifdRootKey, "ifdRootKey");

        this.privateKey = privateKey;
        this.certificate = certificate;
        this.ifdRootKey = ifdRootKey;
    }

    @Override
    public byte[] seosData() {
        // The order here has to match the Parser, which reads the private key, then the
        // certificate, then the root key.
        byte[] rawPrivateKey = privateKey.getBytes();
        byte[] certificateData = certificate.encoded();
        byte[] rawUncompressedIfdRootKey = ifdRootKey.uncompressedPoint();

        // Each element is written as its tag, then writeLength of the value size, then the value
        // itself. These form the content of the A0 structure.
        byte[] akeStructure =
                new FluentOutputStream()
                        .write(PRIVATE_KEY_TAG)
                        .writeLength(rawPrivateKey.length)
                        .write(rawPrivateKey)
                        .write(CERTIFICATE_TAG)
                        .writeLength(certificateData.length)
                        .write(certificateData)
                        .write(PUBLIC_KEY_TAG)
                        .writeLength(rawUncompressedIfdRootKey.length)
                        .write(rawUncompressedIfdRootKey)
                        .toByteArray();


        // The flag bytes are written raw, with no tag or length, and the A0 TLV follows at once.
        // For example, flags from AkeBuilder give two flag bytes and then A0. The parser depends
        // on getFlagSize to find where A0 begins.
        return new FluentOutputStream()
                .write(getKeyFlags().encode())
                .write(new FluentOutputStream()
                        .write(AKE_STRUCTURE_TAG)
                        .writeLength(akeStructure.length)
                        .write(akeStructure)
                        .toByteArray())
                .toByteArray();
    }

    EccPrivateKey privateKey() {
        return privateKey;
    }

    AkeCertificate certificate() {
        return certificate;
    }

    EccPublicKey ifdRootKey() {
        return ifdRootKey;
    }

    static class Parser implements Parsable<AkeKeysetObject> {

        @Override
        public AkeKeysetObject parse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            // fromKeysetData throws IllegalStateException for non-authentication key types.
            // canParse only accepts the AKE type, so that check holds here.
            KeyNumber keyNumber = KeyNumber.fromSeosTag(seosTag);
            AuthenticationKeysetFlags flags = AuthenticationKeysetFlags.fromKeysetData(data);
            // Drops the flag bytes so that the stream starts at the A0 object. With two-byte AKE
            // flags, reading starts at data[2].
            data = Arrays.copyOfRange(data, flags.getFlagSize(), data.length);

            try {
                SeosInputStream seosInputStream = new SeosInputStream(data);
                SeosObject akeStructureObject = seosInputStream.readObject();

                // Only the value of the A0 object is read again, so its own tag and length are
                // skipped.
                SeosInputStream akeStructureInputStream = new SeosInputStream(akeStructureObject.seosData());

                // The three children are taken in order: private key, certificate, root key. Their
                // tags are not checked.
                SeosObject rawPrivateKey = akeStructureInputStream.readObject();
                SeosObject rawAkeCertificate = akeStructureInputStream.readObject();
                SeosObject rawIfdRootKey = akeStructureInputStream.readObject();

                return new AkeKeysetObject(
                        keyNumber,
                        flags,
                        new EccPrivateKeyBc(rawPrivateKey.seosData()),
                        AkeCertificate.parse(rawAkeCertificate.seosData()),
                        new EccPublicKeyBc(rawIfdRootKey.seosData()));
            } catch (IOException ex) {
                // Any stream failure is reported as a SeosException with this fixed message.
                throw new SeosException("Failed to parse AKE keyset object");
            }
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            // The data must be under a keyset tag, and its leading flag bytes must report the AKE
            // authentication key type.
            if(KeyNumber.isKeysetTag(seosTag) && KeysetFlags.getKeyType(data) == KeysetFlags.KeyType.AUTHENTICATION_KEY_AKE) {
                return true;
            }
            return false;
        }
    }

}
