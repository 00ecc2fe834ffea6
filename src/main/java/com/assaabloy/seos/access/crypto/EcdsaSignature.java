/*
 * Holds an ECDSA signature as its two integers r and s. It converts the signature between DER
 * form, a sequence of two INTEGERs as the Bouncy Castle signers produce and check it, and raw
 * form, which is r followed by s. Raw decoding always splits at a fixed 32 bytes, while both
 * encoders write whatever bytes the integers produce.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.crypto.CryptoUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * Signature based on elliptic curve private key (secp256r1).
 */
public class EcdsaSignature {

    private static final int COORDINATE_LENGTH = 32;

    private final BigInteger r;
    private final BigInteger s;

    EcdsaSignature(BigInteger r, BigInteger s) {
        this.r = r;
        this.s = s;
    }

    public BigInteger getR() {
        return r;
    }

    public BigInteger getS() {
        return s;
    }

    /**
     * Decodes signature from ASN.1 form.
     *
     * @param encoded the encoded signature
     * @return the decoded signature
     */
    public static EcdsaSignature decodeAsn1(byte[] encoded) {
        // Reads one sequence and takes its first two elements as r and s. An IOException becomes a
        // SeosException, and the stream is closed on every path, with close errors ignored.
        EcdsaSignature signature;
        ASN1InputStream input = null;

        try {
            input = new ASN1InputStream(encoded);

            final ASN1Sequence seq = ASN1Sequence.getInstance(input.readObject());

            ASN1Integer r = ASN1Integer.getInstance(seq.getObjectAt(0));
            ASN1Integer s = ASN1Integer.getInstance(seq.getObjectAt(1));

            signature = new EcdsaSignature(r.getValue(), s.getValue());
        } catch (IOException e) {
            throw new SeosException("Failed to decode ECDSA ASN.1", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }

        return signature;
    }

    /**
     * Encodes signature into ASN.1 form.
     *
     * @return the encoded signature
     */
    public byte[] encodeAsn1() {
        // DER INTEGER encoding adds a leading zero byte when the top bit is set, so the output
        // length varies with r and s.
        try {
            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(new ASN1Integer(r));
            vector.add(new ASN1Integer(s));

            return new DERSequence(vector).getEncoded();
        } catch (IOException e) {
            throw new SeosException("Failed to encode ECDSA ASN.1", e);
        }
    }

    /**
     * Decodes raw (bare) signature.
     *
     * @param encoded the encoded signature
     * @return the decoded
     */
    public static EcdsaSignature decodeRaw(byte[] encoded) {
        // The first COORDINATE_LENGTH bytes become r and everything after them becomes s, both
        // read as unsigned. A 64-byte input splits into two 32-byte halves. Input shorter than 32
        // bytes makes copyOfRange throw, because its start then exceeds its end.
        BigInteger r = new BigInteger(1, Arrays.copyOf(encoded, COORDINATE_LENGTH));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(encoded, COORDINATE_LENGTH, encoded.length));

        return new EcdsaSignature(r, s);
    }

    /**
     * Encode signature to bare (raw) form.
     *
     * @return the encoded signature
     */
    public byte[] encodeRaw() {
        return new FluentOutputStream()
                .write(CryptoUtils.toNormalizedByteArray(r))
                .write(CryptoUtils.toNormalizedByteArray(s))
                .toByteArray();
    }
}
