package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SeosMasterKeyDeriver;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Authentication master key and key reference.
 * The authentication keys are derived from the master key.
 * <p/>
 * An OID or diversifier not given at creation is taken from the selection result.
 */
public final class MasterAuthenticationKeyset implements SymmetricAuthenticationKeyset {
	private final KeyNumber keyRef;
	private final boolean global;
	private final SymmetricKey key;
	/**
	 * A null oid or diversifier is taken from the selection result on each use.
	 */
	private final Oid oid;
	private final Diversifier diversifier;

	private MasterAuthenticationKeyset(final KeyNumber keyNumber, final boolean global, final SymmetricKey key,
			final Oid oid, final Diversifier diversifier) {
		this.keyRef = keyNumber;
		this.global = global;
		this.key = key;
		this.oid = oid;
		this.diversifier = diversifier;
	}

	/**
	 * Construct MasterAuthenticationKeyset for global keys.
	 *
	 * @param masterKey key to be used with symmetric encryption
	 * @param gdfOid OID of the SeOS GDF to be used to derive the key
	 * @param gdfDiversifier SeOS GDF diversifier to be used to derive the key
	 * @return new instance of MasterAuthenticationKeyset
	 */
	public static MasterAuthenticationKeyset globalMaster(
			final KeyNumber keyNumber, final SymmetricKey masterKey, final Oid gdfOid,
			final Diversifier gdfDiversifier) {
		return new MasterAuthenticationKeyset(keyNumber, true, masterKey, gdfOid, gdfDiversifier);
	}

	/**
	 * Construct MasterAuthenticationKeyset for local keys.
	 *
	 * @param masterKey key to be used with symmetric encryption
	 * @return new instance of MasterAuthenticationKeyset
	 */
	public static MasterAuthenticationKeyset localMaster(final KeyNumber keyNumber, final SymmetricKey masterKey) {
		// A local keyset starts with no OID or diversifier, so both come from the selection
		// result.
		return new MasterAuthenticationKeyset(keyNumber, false, masterKey, null, null);
	}

	@Override
	public final SymmetricKeyPair authenticationKeys(final SelectionResult selectionResult) {
		// Takes a missing OID or diversifier from the current selection result on every call.
		final Oid useOid = oid != null ? oid : selectionResult.selectedAdf();
		final Diversifier useDiversifier = diversifier != null ? diversifier : selectionResult.diversifier();

		// The derivation uses the algorithms from the current selection, so the same master key
		// can yield keys of different types.
		final KeyDerivationResult result = new SeosMasterKeyDeriver(
				keyRef, useOid, useDiversifier, selectionResult.encryptionAlgorithm(), selectionResult.hashAlgorithm())
				.deriveFromMasterKey(key, false);
		return new SymmetricKeyPair(result.encryptionKey(), result.macKey());
	}

	@Override
	public final boolean isGlobalKeyReference() {
		return global;
	}

	@Override
	public final byte keyReference() {
		// The global bit is applied on each call rather than stored, unlike the asymmetric
		// keysets.
		return keyRef.keyReference(global);
	}
}
