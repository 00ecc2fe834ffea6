package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SeosPinKeyDeriver;
import com.assaabloy.seos.access.crypto.SymmetricKey;

import java.util.Arrays;
import java.util.List;

/**
 * {@link com.assaabloy.seos.access.domain.AuthenticationKeysetObject Authentication Object} that is derived from a PIN code.
 */
public final class PinAuthenticationKeysetObject extends SymmetricKeysetObject<AuthenticationKeysetFlags> implements AdfAware {

    private final char[] pin;
    private KeyDerivationResult keyDerivationResult;

    /**
     * Creates a new authentication object (endpoint keyset object) derived from a PIN code.
     *
     * @param keyNumber
     *            target key in the endpoint to place this keyset object in.
     * @param flags
     *            authentication flags see {@link com.assaabloy.seos.access.domain.AuthenticationKeysetFlags.Builder}.
     * @param pin
     *            The PIN code to derive.
     */
    public PinAuthenticationKeysetObject(KeyNumber keyNumber, AuthenticationKeysetFlags flags, char[] pin) {
        super(keyNumber, flags);
        // The PIN is copied so that clearing the caller's array afterwards does not change the
        // derived keys.
        this.pin = Arrays.copyOf(pin, pin.length);
    }

    @Override
    public final void writtenTo(Oid oid, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, int position) {
        super.writtenTo(oid, diversifier, encryptionAlgorithm, hashAlgorithm, position);
        SeosPinKeyDeriver pinKeyDeriver = new SeosPinKeyDeriver(getKeyNumber(), oid, encryptionAlgorithm, hashAlgorithm);
        // Keys are derived only once the target oid is known, so keys() must not run before
        // writtenTo, or keyDerivationResult is still null.
        keyDerivationResult = pinKeyDeriver.deriveFromPin(pin);
    }

    @Override
    protected final List<SymmetricKey> keys(EncryptionAlgorithm encryptionAlgorithm) {
        // Order is encryption key then MAC key, matching the order used by the plain keyset
        // object.
        return Arrays.asList(keyDerivationResult.encryptionKey(), keyDerivationResult.macKey());
    }
}
