/*
 * Derives SEOS symmetric authentication keys from a PIN. The PIN characters are encoded to UTF-8
 * once at construction. Each authenticationKeys call then runs SeosPinKeyDeriver with the key
 * number, an OID, and the encryption and hash algorithms of the given selection result. Local
 * instances take the OID from the selected ADF on every call, while global instances carry their
 * own. The global flag also decides which key reference byte KeyNumber produces.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SeosPinKeyDeriver;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

import org.bouncycastle.util.Strings;

/**
 * This implementation is derivating SEOS keys from a PIN,
 * and is using the derivation algorithm that is used by SEOS.
 */
public final class PinAuthenticationKeyset implements SymmetricAuthenticationKeyset
{
    /**
     * UTF-8 bytes of the PIN, kept for the object's lifetime; the caller's char array itself is
     * not stored.
     */
    private final byte[] pinData;
    private final KeyNumber keyRef;
    private final boolean global;
    /**
     * A null oid is taken from the selection result on each use.
     */
    private final Oid oid;

    private PinAuthenticationKeyset(KeyNumber keyReference, boolean global, char[] pin, Oid oid)
    {
        this.keyRef = keyReference;
        this.global = global;
        this.oid = oid;
        pinData = Strings.toUTF8ByteArray(pin);
    }

    public static PinAuthenticationKeyset localPin(KeyNumber keyReference, char[] pin)
    {
        // A local PIN uses a non-global key reference and no fixed OID, so derivation follows
        // whichever ADF the selection result reports.
        return new PinAuthenticationKeyset(keyReference, false, pin, null);
    }

    public static PinAuthenticationKeyset globalPin(KeyNumber keyReference, char[] pin, Oid oid)
    {
        // Passing a null oid here makes OID selection behave like the local case, although the key
        // reference stays global.
        return new PinAuthenticationKeyset(keyReference, true, pin, oid);
    }

    @Override
    public final SymmetricKeyPair authenticationKeys(SelectionResult selectionResult)
    {
        final EncryptionAlgorithm encryptionAlgorithm = selectionResult.encryptionAlgorithm();

        // Takes a missing OID from the current selection result on every call.
        final Oid useOid = oid != null ? oid : selectionResult.selectedAdf();

        // A new deriver is built on each call, so the keys follow the algorithms of the selection
        // result passed in.
        SeosPinKeyDeriver keyDeriver = new SeosPinKeyDeriver(
                keyRef,
                useOid,
                encryptionAlgorithm,
                selectionResult.hashAlgorithm());
        KeyDerivationResult keyDerivationResult = keyDeriver.deriveFromPin(pinData);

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
        // The same KeyNumber yields different bytes depending on the global flag.
        return keyRef.keyReference(global);
    }
}
