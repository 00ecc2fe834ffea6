/*
 * Pairs an encryption algorithm with a hash algorithm. The constructor stores both without null
 * checks, and the accessors return them as stored.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;

public class AlgorithmInfo {
    private EncryptionAlgorithm encryptionAlgorithm;
    private HashAlgorithm hashAlgorithm;
    
    public AlgorithmInfo(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
    }
    
    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionAlgorithm;
    }
    
    public HashAlgorithm hashAlgorithm() {
        return hashAlgorithm;
    }
}
