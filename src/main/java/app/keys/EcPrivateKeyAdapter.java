package app.keys;

import java.math.BigInteger;

import javacard.security.CryptoException;
import javacard.security.ECPrivateKey;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

/**
 * JavaCard ECPrivateKey implementation on top of Bouncy Castle EC parameters.
 *
 */
public class EcPrivateKeyAdapter extends EcPrivateKeyBase implements ECPrivateKey {

	/**
	 * Holds the private value S.
	 */
	public EcPrivateKeyHolder keyHolder = new EcPrivateKeyHolder();

	/**
	 * Creates an EC private key object with a given type and field length.
	 */
	public EcPrivateKeyAdapter(byte type, short keyLength) {
		super(type, keyLength);
	}

	/**
	 * Creates an EC private key object from parameters.
	 */
	public EcPrivateKeyAdapter(ECPrivateKeyParameters pParameters) {
		super(pParameters);
		initFromParameters(pParameters);
	}

	@Override
	public void initFromParameters(CipherParameters pParameters) {
		// The cast throws ClassCastException for any parameters that are not
		// ECPrivateKeyParameters.
		ECPrivateKeyParameters params = (ECPrivateKeyParameters) pParameters;
		BigInteger d = params.getD();
		// Only the private value d is stored here; domain parameters are handled by the superclass
		// constructor.
		keyHolder.fromBigInteger(d);
	}

	@Override
	public void setS(byte[] pBuf, short pOffset, short pLength) throws CryptoException {
		keyHolder.setBytes(pBuf, pOffset, pLength);
	}

	@Override
	public short getS(byte[] pBuf, short pOffset) throws CryptoException {
		return keyHolder.getBytes(pBuf, pOffset);
	}

	@Override
	public boolean isInitialized() {
		// Both the domain and the private value S must be set before the key counts as
		// initialized.
		return isDomainInitialized() && keyHolder.isInitialized();
	}

	@Override
	public void clearKey() {
		super.clearKey();
		// Clears the private value after the superclass state, so neither part survives clearKey.
		keyHolder.clear();
	}

	@Override
	public CipherParameters toCipherParameters() {
		// Throws UNINITIALIZED_KEY rather than building Bouncy Castle parameters from partial
		// state.
		if (!isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

		ECDomainParameters params = getDomainParameters();
		return new ECPrivateKeyParameters(keyHolder.toBigInteger(), params);
	}
}
