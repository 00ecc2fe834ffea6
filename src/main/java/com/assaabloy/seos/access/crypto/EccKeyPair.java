package com.assaabloy.seos.access.crypto;

import java.util.Map;

/**
 * Elliptic curve key pair for the secp256r1 curve.
 */
public interface EccKeyPair {

    /**
     * Curve name looked up in the Bouncy Castle named curve table by the key, signature and
     * derivation code.
     */
    String CURVE = "secp256r1";

    /**
     * Signs data with the private key.
     *
     * @param dataToBeSigned the data on which signature will be applied
     * @return the signature
     */
    EcdsaSignature sign(byte[] dataToBeSigned);

    /**
     * Verifies signature with the public key.
     *
     * @param dataToBeSigned the data on which signature was applied
     * @param signature the signature
     * @throws InvalidSignatureException when signature cannot be verified
     */
    void verify(byte[] dataToBeSigned, EcdsaSignature signature) throws InvalidSignatureException;

    /**
     * Get public key X co-ordinate as byte array.
     *
     * @return uncompressed public key x byte array
     */
    byte[] getX();

    /**
     * Get public key Y co-ordinate as byte array
     *
     * @return uncompressed public key y byte array
     */
    byte[] getY();


    EccPublicKey getPublicKey();

    EccPrivateKey getPrivateKey();

    /**
     * Returns one derived key per derivation constant, keyed by that constant; duplicate constants
     * give a single entry.
     */
    Map<Byte, SymmetricKey> deriveKeys(byte[] publicKey, byte[] contextData, byte... derivationConstants);
}
