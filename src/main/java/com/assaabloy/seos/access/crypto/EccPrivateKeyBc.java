/*
 * Wraps a secp256r1 private scalar for ECDSA signing with SHA-256 and for deriving AES-128 keys
 * from an ECDH agreement with a peer's public point. Derivation runs in three steps. First,
 * calculateZ computes the shared secret. Second, the SHA-256 hash of Z followed by DIGEST_CONSTANT
 * is cut down to one AES-128 key. Third, that key feeds deriveNIST_800_108 once for each
 * derivation constant, using a label built from LABEL, the constant, SEPARATOR and
 * KEY_LENGTH_IN_BITS.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.crypto.CryptoUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;

public class EccPrivateKeyBc implements EccPrivateKey {
    private static final byte[] LABEL = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Two bytes, high byte first, giving 128, the bit length of each derived key.
     */
    private static final byte[] KEY_LENGTH_IN_BITS = {0, (byte) 0x80};
    private static final byte SEPARATOR = 0;
    private static final byte[] DIGEST_CONSTANT = HexUtils.toBytes("00000001");

    private final ECPrivateKeyParameters privateKey;

    EccPrivateKeyBc(ECPrivateKeyParameters privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * @param privateKey private key value
     */
    public EccPrivateKeyBc(byte[] privateKey) {
        this.privateKey = composeEccPrivateKey(privateKey);
    }

    @Override
    public EcdsaSignature sign(byte[] dataToBeSigned) {
        // DSADigestSigner hashes the data with SHA-256 before running ECDSA and emits a DER
        // sequence, which decodeAsn1 turns back into r and s. A fresh SecureRandom supplies the
        // nonce for each signature.
        DSADigestSigner ecdsa = new DSADigestSigner(new ECDSASigner(), new SHA256Digest());

        ecdsa.init(true, new ParametersWithRandom(privateKey, new SecureRandom()));
        ecdsa.update(dataToBeSigned, 0, dataToBeSigned.length);

        return EcdsaSignature.decodeAsn1(ecdsa.generateSignature());
    }

    @Override
    public byte[] getBytes() {
        return CryptoUtils.toNormalizedByteArray(privateKey.getD());
    }

    @Override
    public Map<Byte, SymmetricKey> deriveKeys(byte[] publicKey, byte[] contextData, byte... derivationConstants) {
        byte[] z = calculateZ(publicKey);

        SHA256Digest digest = new SHA256Digest();
        digest.update(z, 0, z.length);
        digest.update(DIGEST_CONSTANT, 0, DIGEST_CONSTANT.length);

        byte[] output = new byte[digest.getDigestSize()];
        digest.doFinal(output, 0);

        // Only the first keySize() bytes of the 32-byte digest become the intermediate key; the
        // remaining bytes are dropped.
        SymmetricKeyBc zPrim = new SymmetricKeyBc(EncryptionAlgorithm.AES_128,
                Arrays.copyOf(output, EncryptionAlgorithm.AES_128.keySize()));

        Map<Byte, SymmetricKey> result = new HashMap<>();

        // Produces one map entry per constant. An empty argument list still computes the agreement
        // and then returns an empty map. A repeated constant rebuilds the same label and replaces
        // its own entry. For constant 0x01 the label is eleven zero bytes, then 0x01, 0x00, 0x00
        // and 0x80, which is 15 bytes in all.
        for (byte derivationConstant : derivationConstants) {
            byte[] label = new FluentOutputStream()
                    .write(LABEL)
                    .write(derivationConstant)
                    .write(SEPARATOR)
                    .write(KEY_LENGTH_IN_BITS)
                    .toByteArray();

            SymmetricKey derived = zPrim.deriveNIST_800_108(label, 1, contextData);

            result.put(derivationConstant, derived);
        }

        return result;
    }

    /**
     * Decodes the peer key from its encoded point form on the same named curve. The agreement
     * value comes back as a BigInteger and is turned into bytes by
     * CryptoUtils.toNormalizedByteArray before hashing.
     */
    private byte[] calculateZ(byte[] publicKey) {
        X9ECParameters curveParameters = SECNamedCurves.getByName(EccKeyPair.CURVE);
        ECDomainParameters ecDomainParameters = new ECDomainParameters(
                curveParameters.getCurve(),
                curveParameters.getG(),
                curveParameters.getN()
        );
        ECPublicKeyParameters publicKeyParameters =
                new ECPublicKeyParameters(ecDomainParameters.getCurve().decodePoint(publicKey), new ECDomainParameters(
                        ecDomainParameters.getCurve(),
                ecDomainParameters.getG(),
                ecDomainParameters.getN()
        ));

        ECDHBasicAgreement diffieHellmanAgreement = new ECDHBasicAgreement();
        diffieHellmanAgreement.init(privateKey);

        return CryptoUtils.toNormalizedByteArray(diffieHellmanAgreement.calculateAgreement(publicKeyParameters));
    }

    /**
     * BigInteger(1, ...) reads the bytes as unsigned big-endian, so a key whose first byte has its
     * top bit set still gives a positive scalar.
     */
    private static ECPrivateKeyParameters composeEccPrivateKey(byte[] keyValue) {
        X9ECParameters x9ECParameters = SECNamedCurves.getByName(EccKeyPair.CURVE);
        ECDomainParameters ecDomainParameters = new ECDomainParameters(
                x9ECParameters.getCurve(),
                x9ECParameters.getG(),
                x9ECParameters.getN()
        );
        return new ECPrivateKeyParameters(
                new BigInteger(1, keyValue), new ECDomainParameters(
                ecDomainParameters.getCurve(),
                ecDomainParameters.getG(),
                ecDomainParameters.getN()
        ));
    }

}
