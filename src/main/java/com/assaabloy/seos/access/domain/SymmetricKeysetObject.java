/*
 * Encodes a symmetric keyset as its flags followed by its keys, either plain or protected under
 * wrapping keys. writtenTo must run first because it records the encryption algorithm that
 * seosData needs, and seosData throws until then. Subclasses only supply the key list for an
 * algorithm.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.util.List;

public abstract class SymmetricKeysetObject<T extends KeysetFlags> extends KeysetObject<T> implements AdfAware {

	/**
	 * Set only by writtenTo, so it stays null until the keyset has been written to an ADF.
	 */
	private EncryptionAlgorithm encryptionAlgorithm;

	protected SymmetricKeysetObject(KeyNumber keyNumber, T flags) {
		super(keyNumber, flags);
	}

	protected abstract List<SymmetricKey> keys(EncryptionAlgorithm encryptionAlgorithm);

	@Override
	public void writtenTo(Oid oid, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, int adfPosition) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	EncryptionAlgorithm encryptionAlgorithm() {
		return this.encryptionAlgorithm;
	}

	@Override
	public byte[] seosData() {
		if (this.encryptionAlgorithm == null) {
			throw new SeosException("Keyset has not been added to an ADF, encryption algorithm is null");
		}
		// When wrapping keys are present, the keys are encrypted and MACed; otherwise they are
		// written in plain.
		byte[] encodedKeys = (wrappingKeys() != null) ? encodeWithKek() : encodeInPlain();
		return new FluentOutputStream()
				.write(getKeyFlags().encode())
				.write(encodedKeys)
				.toByteArray();
	}

	byte[] encodeInPlain() {
		FluentOutputStream fos = new FluentOutputStream();
		// plain keys followed by one block of zero padding
		for (SymmetricKey key : keys(this.encryptionAlgorithm)) {
			fos.write(key.getBytes());
		}
		// One block of zeros follows the keys; for example, one 16-byte key with a 16-byte block
		// size gives 32 bytes.
		byte[] padding = new byte[this.encryptionAlgorithm.blockSize()];
		fos.write(padding);
		return fos.toByteArray();
	}

	private byte[] encodeWithKek() {
		byte[] encodedData = wrappingKeys().encryptionKey().protect(keys(this.encryptionAlgorithm));
		// The MAC covers the encoded flags as well as the protected keys, but the flags are left
		// out of the returned bytes because seosData prepends them.
		byte[] dataToMac = new FluentOutputStream()
				.write(getKeyFlags().encode())
				.write(encodedData)
				.toByteArray();

		byte[] encodedDataMac = wrappingKeys().macKey().cmac(dataToMac);

		return new FluentOutputStream()
				.write(encodedData)
				.write(encodedDataMac)
				.toByteArray();
	}

}
