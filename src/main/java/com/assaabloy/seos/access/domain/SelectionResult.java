/*
 * An immutable holder for the encryption algorithm, hash algorithm, selected ADF and diversifier
 * chosen by an application selection. The constructor stores its arguments without null checks, so
 * any accessor may return null. algorithmInfo() pairs the two algorithms into a new AlgorithmInfo
 * on every call.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;

/**
 * Result of an application selection, holding the selected algorithms, the selected ADF and the diversifier.
 */
public class SelectionResult {

    private final EncryptionAlgorithm encryptionAlgorithm;
    private final HashAlgorithm hashAlgorithm;
    private final Oid selectedAdf;
    private final Diversifier diversifier;

    public SelectionResult(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, Oid selectedAdf,
                           Diversifier diversifier) {
        // Arguments are stored unchecked, so nulls pass through to the accessors and appear as
        // "null" in toString.
        this.selectedAdf = selectedAdf;
        this.diversifier = diversifier;
        this.hashAlgorithm = hashAlgorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    /**
     * Selected hashing algorithm
     */
    public HashAlgorithm hashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Selected encryption algorithm
     */
    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * Selected access application DF
     */
    public Oid selectedAdf() {
        return selectedAdf;
    }

    /**
     * Diversifier
     */
    public Diversifier diversifier() {
        return diversifier;
    }

    /**
     * @return {@link AlgorithmInfo} for this algorithm set
     */
    public AlgorithmInfo algorithmInfo() {
       // A fresh AlgorithmInfo is built on each call from the encryption and hash algorithms only;
       // the ADF and diversifier are not included.
       return new AlgorithmInfo(encryptionAlgorithm, hashAlgorithm);
    }

    @Override
    public String toString() {
        return "SelectionResult{" +
                "hashAlgorithm=" + hashAlgorithm +
                ", encryptionAlgorithm=" + encryptionAlgorithm +
                ", selectedAdf=" + selectedAdf +
                ", diversifier=" + diversifier +
                '}';
    }
}
