package com.assaabloy.seos.access.crypto;

import java.util.Map;

/**
 * A 256-bit private EC key.
 */
public interface EccPrivateKey {

    /**
     * @param dataToBeSigned the data on which signature will be applied
     * @return the signature
     */
    EcdsaSignature sign(byte[] dataToBeSigned);

    /**
     * Derives AES keys from the ECDH shared secret with the given public key, one key for each derivation constant.
     *
     * @param publicKey  public key
     * @param contextData the context data for derivation
     * @param derivationConstants 1 byte for each derivation key to return
     * @return derived keys by derivation constant
     */
    Map<Byte, SymmetricKey> deriveKeys(byte[] publicKey, byte[] contextData, byte... derivationConstants);

    /**
     * Private scalar as a byte array, formatted by CryptoUtils.toNormalizedByteArray.
     */
    byte[] getBytes();

}
