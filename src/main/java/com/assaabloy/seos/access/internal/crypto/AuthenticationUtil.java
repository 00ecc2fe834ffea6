/*
 * Helpers for mutual authentication: they build the encrypted, MACed response, check the peer's
 * response, and produce random challenges and key material. Both public validateAuthResponse
 * overloads first run the shared MAC check and decryption. They then compare the first two 8-byte
 * blocks of the plaintext, one against the reader random and the other against either a known card
 * random or one recomputed from a counter. When the test-vector flag is set, fixed bytes are
 * returned instead of secure random ones.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.InvalidCounterException;
import com.assaabloy.seos.access.util.SeosException;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

public final class AuthenticationUtil {

	private static final byte[] TEST_VECTOR_KEY_IFD = HexUtils.toBytes("81828384858687888990919293949596");
	private static final byte[] TEST_VECTOR_RANDOM_IFD = HexUtils.toBytes("8181818181818181");
	public static final int RANDOM_LENGTH = 8;
	public static final int KEY_MATERIAL_LENGTH = 16;

	private AuthenticationUtil() {
		// avoid instantiation, use static methods
	}

	public static AuthenticationTemplate constructMutualAuthData(SymmetricKeyPair authenticationCrypto, byte[] randomIfd, byte[] randomIcc, byte[] keyIfd) {
		byte[] plainData = new FluentOutputStream()
				.write(randomIfd)
				.write(randomIcc)
				.write(keyIfd)
				.toByteArray();
		// Encrypts randomIfd, randomIcc and keyIfd with a zero IV one block long; for example,
		// 8+8+16 bytes gives 32 bytes of ciphertext, and only the first 8 MAC bytes are appended.
		byte[] encryptedData = authenticationCrypto.encryptionKey().encrypt(plainData, new byte[authenticationCrypto.encryptionAlgorithm().blockSize()], false);
		byte[] mac = authenticationCrypto.macKey().cmac(encryptedData);
		mac = CryptoUtils.trimMacToSeosSize(mac);
		byte[] result = new FluentOutputStream()
				.write(encryptedData)
				.write(mac)
				.toByteArray();
		return new AuthenticationTemplate(AuthenticationTemplate.RESPONSE_TAG, result);
	}

	public static byte[] validateAuthResponse(byte[] responseData, SymmetricKeyPair authenticationCrypto, byte[] randomIcc, byte[] randomIfd) {
		byte[] decryptedData = validateAuthResponse(responseData, authenticationCrypto);
		// The checked plaintext layout is bytes 0-7 equal to randomIcc and bytes 8-15 equal to
		// randomIfd; the full plaintext, including any trailing key material, is returned.
		byte[] actualRndICC = Arrays.copyOfRange(decryptedData, 0, RANDOM_LENGTH);
		verifyArrayEquals(actualRndICC, randomIcc, "R.ICC");
		byte[] actualRndIFD = Arrays.copyOfRange(decryptedData, RANDOM_LENGTH, RANDOM_LENGTH * 2);
		verifyArrayEquals(actualRndIFD, randomIfd, "R.IFD");
		return decryptedData;
	}

	public static byte[] validateAuthResponse(byte[] responseData, SymmetricKeyPair authenticationCrypto, short counterInR1, byte[] randomIfd) {
		byte[] decryptedData = validateAuthResponse(responseData, authenticationCrypto);
		byte[] actualRndICC = Arrays.copyOfRange(decryptedData, 0, RANDOM_LENGTH);
		// Here the card random is not known in advance, so it is recomputed from the card key pair
		// and counterInR1.
		verifyRandomIcc(authenticationCrypto, actualRndICC, counterInR1, "R.ICC");
		byte[] actualRndIFD = Arrays.copyOfRange(decryptedData, RANDOM_LENGTH, RANDOM_LENGTH * 2);
		verifyArrayEquals(actualRndIFD, randomIfd, "R.IFD");
		return decryptedData;
	}

	static byte[] validateAuthResponse(byte[] responseData, SymmetricKeyPair authenticationCrypto) {
		AuthenticationTemplate responseTemplate = AuthenticationTemplate.parse(responseData);
		if (!responseTemplate.containsTag(AuthenticationTemplate.RESPONSE_TAG)) {
			throw new SeosException("Invalid response, expected response tag in the authentication template");
		}
		byte[] payload = responseTemplate.getContent(AuthenticationTemplate.RESPONSE_TAG);
		// The last 8 bytes of the payload are the MAC; the CMAC over everything before them is cut
		// to 8 bytes and compared, and decryption happens only after it matches. For example, a
		// 40-byte payload leaves 32 bytes of ciphertext, while a payload shorter than 8 bytes
		// makes copyOf throw on a negative length.
		byte aesResponseMac[] = authenticationCrypto.macKey().cmac(Arrays.copyOf(payload, payload.length - CryptoUtils.SEOS_MAC_SIZE));
		byte[] macArr = CryptoUtils.trimMacToSeosSize(aesResponseMac);
		byte[] actualMacArr = Arrays.copyOfRange(payload, payload.length - CryptoUtils.SEOS_MAC_SIZE, payload.length);
		CryptoUtils.validateMac(macArr, actualMacArr);
		byte[] actualEncryptedData = Arrays.copyOf(payload, payload.length - CryptoUtils.SEOS_MAC_SIZE);
		return authenticationCrypto.encryptionKey().decrypt(actualEncryptedData, new byte[authenticationCrypto.encryptionAlgorithm().blockSize()], false);
	}

	/**
	 * Returns RANDOM_LENGTH (8) fresh secure random bytes, or the fixed test vector when the flag
	 * is set.
	 */
	public static byte[] generateRandom(boolean returnTestVectorData) {
		return randomBytes(returnTestVectorData, TEST_VECTOR_RANDOM_IFD, RANDOM_LENGTH);
	}

	public static byte[] generateRandomKeyMaterial(boolean returnTestVectorKey) {
		return randomBytes(returnTestVectorKey, TEST_VECTOR_KEY_IFD, KEY_MATERIAL_LENGTH);
	}

	public static void verifyRandomIcc(SymmetricKeyPair authenticationCrypto, byte[] actualRndICC, short cntr, String name) {
		PseudoRandomCalculator.CardRandom cardRandom = PseudoRandomCalculator.calculateCardRandom(authenticationCrypto, cntr);

		byte[] expectedRandomIcc = cardRandom.randomIcc();
		if (!Arrays.equals(actualRndICC, expectedRandomIcc)) {
			// On a mismatch, the first two bytes of the returned random are read as the counter
			// the card used, since calculateCardRandom places the counter there. If recomputing
			// with that counter reproduces the returned random, the failure is reported as a
			// counter mismatch carrying that counter; otherwise it is a plain validation failure.
			short returnedCntr = ByteBuffer.wrap(actualRndICC).getShort();
			byte[] expectedRndIcc = PseudoRandomCalculator.calculateCardRandom(authenticationCrypto, returnedCntr).randomIcc();
			if (Arrays.equals(actualRndICC, expectedRndIcc)) {
				throw new InvalidCounterException(returnedCntr);
			} else {
				throw new SeosException("Cryptogram data validation failed: " + name);
			}
		}
	}

	private static byte[] randomBytes(boolean returnTestVectorData, byte[] testVector, int length) {
		if (returnTestVectorData) {
			return ArrayUtils.copy(testVector);
		} else {
			byte[] randomArr = new byte[length];
			new SecureRandom().nextBytes(randomArr);
			return randomArr;
		}
	}

	private static void verifyArrayEquals(byte[] actualArray, byte[] expectedArray, String name) {
		if (!Arrays.equals(actualArray, expectedArray)) {
			throw new SeosException("Cryptogram data validation failed: " + name);
		}
	}
}
