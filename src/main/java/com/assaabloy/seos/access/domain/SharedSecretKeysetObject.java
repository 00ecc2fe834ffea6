/*
 * Keyset holding a single shared-secret key with the default shared-secret flags; keys returns
 * that same key for any encryption algorithm, so the parent's encoding writes exactly one key.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;

import java.util.Collections;
import java.util.List;

public class SharedSecretKeysetObject extends SymmetricKeysetObject<SharedSecretKeysetFlags> {

	private final SymmetricKey sharedSecret;

	public SharedSecretKeysetObject(KeyNumber keyNumber, SymmetricKey sharedSecret) {
		super(keyNumber, SharedSecretKeysetFlags.build());
		this.sharedSecret = sharedSecret;
	}

	@Override
	protected List<SymmetricKey> keys(EncryptionAlgorithm encryptionAlgorithm) {
		return Collections.singletonList(this.sharedSecret);
	}
}
