/*
 * Derives AES-128 session keys for an AKE exchange from the terminal's static and ephemeral keys
 * and the card's reply. parseResponse runs two derivations. First, the terminal static key with
 * the card ephemeral point yields one key that decrypts the card certificate and one key whose
 * CMAC feeds the second diversifier. Then the terminal ephemeral key with the certificate's public
 * point yields the session keys, plus two key-encryption keys when dynamic KEK is on. Both parse
 * entry points wrap any failure in SeosException, and subclasses build command data with
 * ephemeralPublicKey and the certificate helpers.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.InvalidSignatureException;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.domain.AkeCertificate;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;
import java.util.Map;

/**
 * Base class for GENERAL AUTHENTICATE command.
 * Implements Authentication and Key Exchange, including session key derivation.
 */
abstract class AkeCommandBase<T> implements Command<T> {
    /**
     * Identities are the first eight bytes of a key's X coordinate, or of the card ephemeral key
     * after its leading byte.
     */
    static final int IDENTITY_LENGTH = 8;

    static final byte[] ALGORITHM_CONSTANT = HexUtils.toBytes("0909");

    /**
     * K1 and K2 are requested in the first derivation and the ENC, MAC and KEK labels in the
     * second; each requested label becomes a key in the returned map.
     */
    static final byte K0_LABEL = 0;
    private static final byte K1_LABEL = 0x01;
    private static final byte K2_LABEL = 0x02;
    private static final byte ENC_LABEL = 0x04;
    private static final byte MAC_LABEL = 0x06;

    private static final byte KEK_ENC_LABEL = 0x05;
    private static final byte KEK_MAC_LABEL = 0x07;

    static final byte CERTIFICATE_TAG = (byte) 0xA0;

    static final byte ENCRYPTED_CERT_TAG = (byte) 0x80;

    /**
     * The encoded point is the 0x04 byte followed by X and Y, so the length 65 holds only when X
     * and Y together fill 64 bytes.
     */
    private static final byte PUBLIC_KEY_TAG = (byte) '\u0081';
    private static final byte PUBLIC_KEY_ENCODING = 0x04;
    private static final int PUBLIC_KEY_ENCODED_LENGTH = 65;

    /**
     * Selects whether the second derivation also requests the two KEK labels.
     */
    private final boolean useDynamicKek;

    private final AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset;

    /**
     * Constructor.
     * @param akeGenesisKeyset Keys of card and terminal needed to perform AKE.
     */
    AkeCommandBase(AsymmetricAuthenticationKeyset akeGenesisKeyset, boolean useDynamicKek) {
        DataValidator.notNull(akeGenesisKeyset, "akeGenesisKeyset");
        this.asymmetricAuthenticationKeyset = akeGenesisKeyset;
        this.useDynamicKek = useDynamicKek;
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    /**
     * Used when the caller already holds the card ephemeral key, so only the encrypted certificate
     * is read from this template.
     */
    SessionEstablishmentResult parseResponseWithPrivacy(byte[] epkC, AuthenticationTemplate response) {
        byte[] encryptedCertificate = response.getContent(AuthenticationTemplate.ENCRYPTED_CERTIFICATE);
        try {
            return parseResponse(epkC, encryptedCertificate);
        } catch (Exception e) {
            throw new SeosException(e);
        }
    }

    /**
     * Here both the card ephemeral key and the encrypted certificate come from the same template.
     */
    SessionEstablishmentResult parseResponseNoPrivacy(AuthenticationTemplate response) {
        byte[] epkC = response.getContent(AuthenticationTemplate.CHALLENGE_TAG);
        byte[] encryptedCertificate = response.getContent(AuthenticationTemplate.ENCRYPTED_CERTIFICATE);
        try {
            return parseResponse(epkC, encryptedCertificate);
        } catch (Exception e) {
            throw new SeosException(e);
        }
    }

    SessionEstablishmentResult parseResponse(byte[] epkC, byte[] encryptedCertificate) throws InvalidSignatureException {
        // Arrays.copyOf pads with zeros if X is shorter than eight bytes. copyOfRange for iec
        // likewise pads when epkC has fewer than nine bytes, and throws if epkC is empty.
        byte[] iet = Arrays.copyOf(asymmetricAuthenticationKeyset.terminalEphemeralKey().getX(), IDENTITY_LENGTH);
        byte[] it = Arrays.copyOf(asymmetricAuthenticationKeyset.terminalStaticKey().getX(), IDENTITY_LENGTH);
        byte[] iec = Arrays.copyOfRange(epkC, 1, 1 + IDENTITY_LENGTH);

        FluentOutputStream diversifier = new FluentOutputStream()
                .write(ALGORITHM_CONSTANT)
                .write(it)
                .write(iec);
        Map<Byte, SymmetricKey> diversificationResult = asymmetricAuthenticationKeyset.terminalStaticKey().deriveKeys(
                epkC, diversifier.toByteArray(),
                K1_LABEL, K2_LABEL);

        // k2prim must be computed before the loop below destroys K2. It is a CMAC over one zero
        // byte and carries the first derivation into the second diversifier.
        byte[] k2prim = diversificationResult.get(K2_LABEL)
                .cmac(new byte[]{0});

        // Decrypting with K1 and parsing against the card root public key yields the card
        // certificate, whose public point drives the second derivation; an invalid signature
        // raises InvalidSignatureException.
        AkeCertificate aec = decryptCertificate(diversificationResult.get(K1_LABEL),
                encryptedCertificate);

        for (SymmetricKey key : diversificationResult.values()) {
            key.destroy();
        }

        diversifier = new FluentOutputStream()
                .write(ALGORITHM_CONSTANT)
                .write(it)
                .write(iec)
                .write(iet)
                .write(k2prim);

        byte[] labels;
        if(useDynamicKek) {
            labels = new byte[]{ENC_LABEL, MAC_LABEL, KEK_ENC_LABEL, KEK_MAC_LABEL};
        } else {
            // Without dynamic KEK the map holds no KEK entries, so the two KEK get calls below
            // return null.
            labels = new byte[]{ENC_LABEL, MAC_LABEL};
        }

        diversificationResult = asymmetricAuthenticationKeyset.terminalEphemeralKey().deriveKeys(
                aec.publicPoint(),
                diversifier.toByteArray(),
                labels);


        // The SSC is a CMAC with the new session MAC key over the constant, the three identities
        // and the Seos root OID.
        byte[] ssc = diversificationResult.get(MAC_LABEL).cmac(new FluentOutputStream()
                .write(ALGORITHM_CONSTANT)
                .write(it)
                .write(iec)
                .write(iet)
                .write(SeosConstants.getSeosRootOid())
                .toByteArray());

        return new SessionEstablishmentResult(EncryptionAlgorithm.AES_128,
                new KeyDerivationResult(diversificationResult.get(ENC_LABEL),
                        diversificationResult.get(MAC_LABEL),
                        diversificationResult.get(KEK_ENC_LABEL),
                        diversificationResult.get(KEK_MAC_LABEL)),
                ssc);

    }

    AsymmetricAuthenticationKeyset authenticationKeyset() {
        return asymmetricAuthenticationKeyset;
    }

    private AkeCertificate decryptCertificate(SymmetricKey temporaryKey, byte[] encryptedCertificate) throws InvalidSignatureException {
        // Uses a fresh zeroed 16-byte IV and the same flag as encryptCertificate, so the two
        // helpers mirror each other for a given key.
        byte[] certificate = temporaryKey.decrypt(
                encryptedCertificate, new byte[16], Boolean.TRUE);
        return AkeCertificate.parse(certificate,
                asymmetricAuthenticationKeyset.cardRootPublicKey());
    }

    byte[] encryptCertificate(SymmetricKey temporaryKey, byte[] certificate) {
        return temporaryKey.encrypt(certificate, new byte[16],
                Boolean.TRUE);
    }

    /**
     * Returns the builder rather than bytes, so callers can use its size when computing an
     * enclosing length, as AkeCommand does.
     */
    FluentOutputStream ephemeralPublicKey() {
        final FluentOutputStream epkT = new FluentOutputStream();
        epkT.write(PUBLIC_KEY_TAG)
                .writeLength(PUBLIC_KEY_ENCODED_LENGTH)
                .write(PUBLIC_KEY_ENCODING)
                .write(asymmetricAuthenticationKeyset.terminalEphemeralKey().getX())
                .write(asymmetricAuthenticationKeyset.terminalEphemeralKey().getY());
        return epkT;
    }
}
