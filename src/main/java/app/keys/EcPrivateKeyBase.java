/*
 * Holds the curve domain of an elliptic curve private key and tracks whether it is set; subclasses
 * convert to and from Bouncy Castle parameters. clearKey here only drops the domain.
 */
package app.keys;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

/**
 * The domain part of an elliptic curve private key; subclasses hold the private value.
 */
public abstract class EcPrivateKeyBase extends AbstractKey {

    /** KeyBuilder.TYPE_EC_FP_PRIVATE in the Java Card API. */
    private static final byte TYPE_EC_FP_PRIVATE = 12;

    private ECDomainParameters domain;

    protected EcPrivateKeyBase(byte type, short keyLength) {
        this.type = type;
        this.size = keyLength;
    }

    /**
     * Takes the domain of the parameters; the subclass takes the private value, as its own
     * fields are not yet set here.
     */
    protected EcPrivateKeyBase(ECPrivateKeyParameters parameters) {
        // getFieldSize returns bits, so a key on a 256-bit prime field gets size 256.
        this(TYPE_EC_FP_PRIVATE, (short) parameters.getParameters().getCurve().getFieldSize());
        this.domain = parameters.getParameters();
    }

    public abstract void initFromParameters(CipherParameters parameters);

    public abstract CipherParameters toCipherParameters();

    /**
     * False after clearKey, or when the object was built with the type-and-length constructor
     * alone.
     */
    public boolean isDomainInitialized() {
        return domain != null;
    }

    public ECDomainParameters getDomainParameters() {
        return domain;
    }

    @Override
    public void clearKey() {
        domain = null;
    }
}
