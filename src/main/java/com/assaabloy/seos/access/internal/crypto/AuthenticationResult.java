/*
 * Immutable holder of the two randoms and two key contributions produced by authentication, which
 * CryptoFactory takes to build session crypto. Each array is checked as non-empty and copied when
 * stored and on every read, so callers cannot change the stored bytes.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

/**
 * Class that stores derived key and random generated during authentication.
 */
public class AuthenticationResult {

	private final byte[] randomIfd;
	private final byte[] randomIcc;
	private final byte[] keyIfd;
	private final byte[] keyIcc;

	public AuthenticationResult(byte[] randomIfd, byte[] randomIcc, byte[] keyIfd, byte[] keyIcc) {
		validateNotEmpty("randomIfd", randomIfd);
		validateNotEmpty("randomIcc", randomIcc);
		validateNotEmpty("keyIfd", keyIfd);
		validateNotEmpty("keyIcc", keyIcc);
		this.randomIfd = Arrays.copyOf(randomIfd, randomIfd.length);
		this.randomIcc = Arrays.copyOf(randomIcc, randomIcc.length);
		this.keyIfd = Arrays.copyOf(keyIfd, keyIfd.length);
		this.keyIcc = Arrays.copyOf(keyIcc, keyIcc.length);
	}

	byte[] randomIfd() {
		return Arrays.copyOf(randomIfd, randomIfd.length);
	}

	byte[] randomIcc() {
		return Arrays.copyOf(randomIcc, randomIcc.length);
	}

	byte[] keyIfd() {
		return Arrays.copyOf(keyIfd, keyIfd.length);
	}

	byte[] keyIcc() {
		return Arrays.copyOf(keyIcc, keyIcc.length);
	}

	/**
	 * Null and zero-length arrays both fail, and the message names the field; for example, an
	 * empty keyIcc gives "keyIcc generated during authentication is empty".
	 */
	private static void validateNotEmpty(String name, byte[] value) {
		if (value == null || value.length == 0) {
			throw new SeosException(name + " generated during authentication is empty");
		}
	}

}
