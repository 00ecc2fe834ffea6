package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;

/**
 * Implementations of this interface gets callbacks from the Adf during writing. This interface
 * provides the implementer with useful contextual information that is needed during SEOS Adf
 * serialization.
 */
public interface AdfAware {
    /**
     * Notified when the element is about the be written to an ADF.
     *  @param oid Object id for the adf the element will be placed in.
     * @param diversifier Diversifier, will be used to diversify keys sent to SEOS.
     * @param encryptionAlgorithm Encryption algorithm that is being used by the SEOS platform.
     * @param hashAlgorithm Hash algorithm that is being used by the SEOS platform.
     * @param adfPosition Position within the ADF that this element resides. mostly used by hashes in MAC's
     */
    public void writtenTo(Oid oid, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, int adfPosition);
}
