/*
 * Issues and reads certificates that bind an EC public point to a signature by a root key. create
 * signs the point itself. Both parse forms split an encoding at byte 65, and only the form given a
 * root key checks the signature. encoded() joins the same two parts, so it round-trips with parse.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.crypto.EccPrivateKey;
import com.assaabloy.seos.access.crypto.EccPublicKey;
import com.assaabloy.seos.access.crypto.EcdsaSignature;
import com.assaabloy.seos.access.crypto.InvalidSignatureException;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

/**
 * A public key signed by a root key. The layout is chosen here: the 65-byte uncompressed point
 * of the subject key, then the raw signature r || s over that point.
 */
public final class AkeCertificate {

    private static final int POINT_LENGTH = 65;

    private final byte[] publicPoint;
    private final EcdsaSignature signature;

    private AkeCertificate(byte[] publicPoint, EcdsaSignature signature) {
        this.publicPoint = publicPoint;
        this.signature = signature;
    }

    public static AkeCertificate create(EccPublicKey subject, EccPrivateKey signer) {
        byte[] point = subject.uncompressedPoint();
        return new AkeCertificate(point, signer.sign(point));
    }

    /**
     * Reads a certificate without checking its signature.
     */
    public static AkeCertificate parse(byte[] encoded) {
        // Input shorter than 65 bytes is zero-padded by copyOf. Everything after byte 65 goes to
        // decodeRaw as the signature.
        return new AkeCertificate(Arrays.copyOf(encoded, POINT_LENGTH),
                EcdsaSignature.decodeRaw(Arrays.copyOfRange(encoded, POINT_LENGTH, encoded.length)));
    }

    /**
     * Reads a certificate and checks that the root key signed it.
     *
     * @throws InvalidSignatureException when the signature does not verify
     */
    public static AkeCertificate parse(byte[] encoded, EccPublicKey root) throws InvalidSignatureException {
        AkeCertificate certificate = parse(encoded);
        // Called only for its exception; the certificate comes back unchanged when the point
        // verifies.
        root.verify(certificate.publicPoint, certificate.signature);
        return certificate;
    }

    public byte[] encoded() {
        return new FluentOutputStream().write(publicPoint).write(signature.encodeRaw()).toByteArray();
    }

    public byte[] publicPoint() {
        // Returns a copy, so callers cannot change the point held here.
        return ArrayUtils.copy(publicPoint);
    }
}
