/*
 * Small crypto helpers: fixed-width unsigned encoding of big integers, cutting MACs to 8 bytes,
 * and a MAC comparison that throws on mismatch and shows both values in hex.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

public final class CryptoUtils {
	public static final int SEOS_MAC_SIZE = 8;
	private static final int BIG_INTEGER_BYTES_SIZE = 32;

	private CryptoUtils() {
		// avoid instantiation
	}

	public static byte[] toNormalizedByteArray(BigInteger value) {
		// Left-pads to 32 unsigned bytes; BouncyCastle throws if the value needs more than 32.
		return BigIntegers.asUnsignedByteArray(BIG_INTEGER_BYTES_SIZE, value);
	}

	public static byte[] trimMacToSeosSize(byte[] mac) {
		if (mac != null) {
			// A MAC shorter than 8 bytes would be zero-padded by copyOf, and null passes through
			// as null.
			return Arrays.copyOf(mac, SEOS_MAC_SIZE);
		}
		return null;
	}

	public static void validateMac(byte[] calculated, byte[] mac) {
		if (!Arrays.equals(calculated, mac)) {
			throw new SeosException("Invalid MAC, expected: " + HexUtils.toHex(mac) + ", calculated: " + HexUtils.toHex(calculated));
		}
	}

}
