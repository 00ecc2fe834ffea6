/*
 * Builds the fixed two-byte flag set for a shared-secret keyset and reads flags back from stored
 * keyset data. The builder clears contact and contactless before computing the common first byte.
 * It then sets bit 4 of that byte and bit 5 of the second byte.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.BitOperation;

import java.util.Arrays;

public class SharedSecretKeysetFlags extends KeysetFlags {

	SharedSecretKeysetFlags(byte[] flags) {
		super(flags);
	}

	public static SharedSecretKeysetFlags build() {
		return new SharedSecretKeysetFlags.Builder().build();
	}

	static KeysetFlags fromKeysetData(byte[] data) {
		int flagsLength = 2;
		// If data holds fewer than two bytes, copyOf pads the missing ones with zero.
		byte[] allFlags = Arrays.copyOf(data, flagsLength);
		return new KeysetFlags(allFlags);
	}

	private static class Builder extends KeysetFlags.Builder<SharedSecretKeysetFlags.Builder> {

		public SharedSecretKeysetFlags build() {
			withContact(false);
			withContactless(false);
			int firstByte = commonFlags(KeysetFlags.KeyType.SHARED_SECRET);

			//set flag 4 to 1 => unilateral authentication
			firstByte = BitOperation.setBit(firstByte, 4, true);
			int secondByte = 0;
			//set flag 5 to 1 => SDT_Optional (keyset data property)
			secondByte = BitOperation.setBit(secondByte, 5, true);
			return new SharedSecretKeysetFlags(new byte[]{(byte) firstByte, (byte) secondByte});
		}
	}
}
