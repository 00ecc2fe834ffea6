/*
 * Implements the key-pair operations by forwarding each one to the private or public key a
 * subclass supplies. sign and deriveKeys go to the private key; verify and the coordinate getters
 * go to the public key.
 */
package com.assaabloy.seos.access.crypto;

import java.util.Map;

public abstract class EccKeyPairImpl implements EccKeyPair {

    @Override
    public EcdsaSignature sign(byte[] dataToBeSigned) {
        return getPrivateKey().sign(dataToBeSigned);
    }

    @Override
    public void verify(byte[] dataToBeSigned, EcdsaSignature signature)
            throws InvalidSignatureException {
        getPublicKey().verify(dataToBeSigned, signature);
    }

    @Override
    public byte[] getX() {
        return getPublicKey().getX();
    }

    @Override
    public byte[] getY() {
        return getPublicKey().getY();
    }

    @Override
    public Map<Byte, SymmetricKey> deriveKeys(byte[] publicKey, byte[] contextData, byte... derivationConstants) {
        return getPrivateKey().deriveKeys(publicKey, contextData, derivationConstants);
    }
}
