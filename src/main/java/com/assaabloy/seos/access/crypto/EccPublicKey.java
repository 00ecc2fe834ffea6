package com.assaabloy.seos.access.crypto;

/**
 * Public key for the secp256r1 curve.
 */
public interface EccPublicKey {

    /**
     * Verify signature.
     *
     * @param dataToBeSigned the original data on which signature was applied
     * @param signature the signature to be verified
     * @throws InvalidSignatureException when signature is invalid
     */
    void verify(byte[] dataToBeSigned, EcdsaSignature signature)
            throws InvalidSignatureException;


    /**
     * Get public key X co-ordinate as byte array.
     *
     * @return uncompressed public key x byte array
     */
    byte[] getX();

    /**
     * byte array representation get public key Y co-ordinate
     *
     * @return uncompressed public key y byte array
     */
    byte[] getY();

    /**
     * byte array representation of uncompressed public key point -
     * <pre>[0x04, &lt;x-coordinate&gt;, &lt;y-coordinate&gt;]</pre>
     *
     * @return uncompressed public key point byte array
     */
    byte[] uncompressedPoint();
}
