package com.assaabloy.seos.access.auth;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SeosMasterKeyDeriver;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * This implementation represents the plain master key.
 * Access keys are derived from it for the selected application.
 */
public final class PlainMasterAuthenticationKeyset implements SymmetricAuthenticationKeyset
{
    private final KeyNumber keyRef;
    private final boolean global;
    private final byte[] masterKey;
    /**
     * A local master leaves oid and diversifier null; they are then taken from the selection
     * result on each use.
     */
    private final Oid oid;
    private final Diversifier diversifier;

    private PlainMasterAuthenticationKeyset(KeyNumber keyRef,
                                            boolean global,
                                            byte[] masterKey,
                                            Oid oid,
                                            Diversifier diversifier)
    {
        this.keyRef = keyRef;
        this.global = global;
        this.masterKey = ArrayUtils.copy(masterKey);
        this.oid = oid;
        this.diversifier = diversifier;
    }

    /**
     * Global master keyset instantiation
     *
     * @param keyReference Key reference number
     * @param masterKey the plain master key
     * @param globalAdf OID of application
     * @param diversifier diversifier used to generate access keys for selected application
     * @return PlainMasterAuthenticationKeyset object
     */
    public static PlainMasterAuthenticationKeyset globalMaster(KeyNumber keyReference,
                                                               byte[] masterKey,
                                                               Oid globalAdf,
                                                               Diversifier diversifier)
    {
        return new PlainMasterAuthenticationKeyset(
                keyReference,
                true,
                masterKey,
                globalAdf,
                diversifier);
    }

    /**
     * Local master keyset instantiation
     *
     * @param keyNumber Key reference number
     * @param masterKey the plain master key
     * @return PlainMasterAuthenticationKeyset object
     */
    public static PlainMasterAuthenticationKeyset localMaster(KeyNumber keyNumber, byte[] masterKey)
    {
        return new PlainMasterAuthenticationKeyset(keyNumber, false, masterKey, null, null);
    }

    @Override
    public final SymmetricKeyPair authenticationKeys(SelectionResult selectionResult)
    {
        // Takes a missing OID or diversifier from the current selection result on every call.
        final Oid useOid = oid != null ? oid : selectionResult.selectedAdf();
        final Diversifier useDiversifier = diversifier != null ? diversifier : selectionResult.diversifier();

        final SeosMasterKeyDeriver keyDeriver = new SeosMasterKeyDeriver(
                keyRef,
                useOid,
                useDiversifier,
                selectionResult.encryptionAlgorithm(),
                selectionResult.hashAlgorithm());
        // The false flag is passed unchanged to the deriver. Both keys are derived from the master
        // key on every call.
        final KeyDerivationResult keyDerivationResult = keyDeriver.deriveFromMasterKey(masterKey, false);

        return new SymmetricKeyPair(
                keyDerivationResult.encryptionKey(),
                keyDerivationResult.macKey());
    }

    @Override
    public final boolean isGlobalKeyReference()
    {
        return global;
    }

    @Override
    public final byte keyReference()
    {
        return keyRef.keyReference(global);
    }
}
