/*
 * Holds a secp256r1 key pair as public and private keys backed by Bouncy Castle. The pair is
 * either rebuilt from an encoded public point and a private scalar, or freshly generated. Signing,
 * verification, coordinate access and key derivation come from the base class, which forwards them
 * to these two keys.
 */
package com.assaabloy.seos.access.crypto;

import java.security.SecureRandom;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

/**
 * Bouncy Castle implementation of {@link EccKeyPair}.
 */
public class EccKeyPairBc extends EccKeyPairImpl {

    private final EccPublicKey publicKey;
    private final EccPrivateKey privateKey;

    /**
     * EccPublicKeyBc decodes the point bytes on the curve, and EccPrivateKeyBc reads the scalar as
     * an unsigned big-endian number. The two halves are built independently of each other.
     */
    public EccKeyPairBc(byte[] publicPoint, byte[] privateKeyValue) {
        publicKey = new EccPublicKeyBc(publicPoint);
        privateKey = new EccPrivateKeyBc(privateKeyValue);
    }

    /**
     * Generates a new random key pair.
     */
    public EccKeyPairBc() {
        AsymmetricCipherKeyPair keyPair = getAsymmetricKeyPair();

        publicKey = new EccPublicKeyBc((ECPublicKeyParameters) keyPair.getPublic());
        privateKey = new EccPrivateKeyBc((ECPrivateKeyParameters) keyPair.getPrivate());
    }

    @Override
    public EccPublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public EccPrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Takes the curve, generator and order from the named curve. The generator draws each new
     * private scalar from a fresh SecureRandom.
     */
    private AsymmetricCipherKeyPair getAsymmetricKeyPair() {
        X9ECParameters myX9Curve = SECNamedCurves.getByName(CURVE);
        ECDomainParameters myCurve = new ECDomainParameters(myX9Curve.getCurve(), myX9Curve.getG(),
                myX9Curve.getN());

        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        ECKeyGenerationParameters keygenParams = new ECKeyGenerationParameters(myCurve,
                new SecureRandom());
        generator.init(keygenParams);

        return generator.generateKeyPair();
    }
}
