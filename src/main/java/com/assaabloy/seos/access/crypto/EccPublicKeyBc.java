/*
 * Wraps a secp256r1 public point for ECDSA verification with SHA-256 and exposes its affine
 * coordinates, either separately or as an uncompressed point. Instances come either from encoded
 * point bytes decoded on the named curve, or from Bouncy Castle parameters produced by key
 * generation.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.crypto.CryptoUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;

public class EccPublicKeyBc implements EccPublicKey {

    private final ECPublicKeyParameters publicKey;

    public EccPublicKeyBc(byte[] publicKey) {
        this.publicKey = composeEccPublicKey(publicKey);
    }

    EccPublicKeyBc(ECPublicKeyParameters publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public void verify(byte[] dataToBeSigned, EcdsaSignature signature)
            throws InvalidSignatureException {
        // Must match EccPrivateKeyBc.sign by using the same SHA-256 digest signer. The signature
        // is re-encoded to DER because that is the form the signer checks.
        DSADigestSigner ecdsa = new DSADigestSigner(new ECDSASigner(), new SHA256Digest());

        ecdsa.init(false, publicKey);
        ecdsa.update(dataToBeSigned, 0, dataToBeSigned.length);

        boolean verified = ecdsa.verifySignature(signature.encodeAsn1());

        // A failed check is reported by an exception rather than a return value, so callers
        // continue only after a valid signature.
        if (!verified) {
            throw new InvalidSignatureException("Failed to verify ECDSA signature");
        }
    }

    @Override
    public byte[] getX() {
        return CryptoUtils.toNormalizedByteArray(publicKey.getQ().getAffineXCoord().toBigInteger());
    }

    @Override
    public byte[] getY() {
        return CryptoUtils.toNormalizedByteArray(publicKey.getQ().getAffineYCoord().toBigInteger());
    }

    @Override
    public byte[] uncompressedPoint() {
        // Writes the 0x04 prefix followed by X and then Y, which is the layout uncompressedPoint
        // documents.
        return new FluentOutputStream()
                .write(HexUtils.toBytes("04"))
                .write(getX())
                .write(getY())
                .toByteArray();
    }

    /**
     * Decodes the bytes as a point in the named curve's domain, built from its curve, generator
     * and order.
     */
    private static ECPublicKeyParameters composeEccPublicKey(byte[] Q) {
        X9ECParameters x9ECParameters = SECNamedCurves.getByName(EccKeyPair.CURVE);
        ECDomainParameters ecDomainParameters = new ECDomainParameters(
                x9ECParameters.getCurve(),
                x9ECParameters.getG(),
                x9ECParameters.getN()
        );
        return new ECPublicKeyParameters(
                ecDomainParameters.getCurve().decodePoint(Q), new ECDomainParameters(
                ecDomainParameters.getCurve(),
                ecDomainParameters.getG(),
                ecDomainParameters.getN()
        ));
    }

}
