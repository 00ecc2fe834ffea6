/*
 * Derives a card's random challenge and key contribution from a counter and the card's MAC key.
 * calculateCardRandom CMACs counter-specific blocks with a rising index until at least 22 bytes
 * exist, then splits them. Given the counter, a reader can therefore recompute what the card
 * produced.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

public class PseudoRandomCalculator {

	private static final byte[] SEPARATOR = HexUtils.toBytes("000000000000000000 02 00");
	private static final int PSEUDO_RANDOM_DATA_LENGTH = 22;

	private PseudoRandomCalculator() {
		// utility class
	}

	public static CardRandom calculateCardRandom(SymmetricKeyPair authenticationCrypto, short counter) {
		FluentOutputStream randomDataFos = new FluentOutputStream();
		int index = 1;
		// With a 16-byte CMAC this loops twice, with indices 1 and 2, giving 32 bytes of which
		// only the first 22 are used.
		while (randomDataFos.size() < PSEUDO_RANDOM_DATA_LENGTH) {
			byte[] randomDataCalculationArray = new FluentOutputStream()
					.write(ByteUtils.shortToByteArray(counter))
					.write(SEPARATOR)
					.write(ByteUtils.shortToByteArray((short) 0xB0))
					.write((byte) index++)
					.toByteArray();
			byte[] mac = authenticationCrypto.macKey().cmac(randomDataCalculationArray);
			randomDataFos.write(mac);
		}
		byte[] random = randomDataFos.toByteArray();
		// randomIcc is the 2-byte counter plus random bytes 0-5, 8 bytes in all, so a verifier can
		// read the counter back from its first two bytes; keyIcc takes bytes 6-21, which is 16
		// bytes.
		byte[] randomIcc = new FluentOutputStream()
				.write(ByteUtils.shortToByteArray(counter))
				.write(Arrays.copyOfRange(random, 0, 6))
				.toByteArray();
		byte[] keyIcc = Arrays.copyOfRange(random, 6, PSEUDO_RANDOM_DATA_LENGTH);
		return new CardRandom(randomIcc, keyIcc);
	}

	public static class CardRandom {

		private final byte[] randomIcc;
		private final byte[] keyIcc;

		CardRandom(byte[] randomIcc, byte[] keyIcc) {
			this.randomIcc = ArrayUtils.copy(randomIcc);
			this.keyIcc = ArrayUtils.copy(keyIcc);
		}

		public byte[] randomIcc() {
			return ArrayUtils.copy(randomIcc);
		}

		public byte[] keyIcc() {
			return ArrayUtils.copy(keyIcc);
		}
	}
}
