/*
 * Carries a ciphertext, its IV and the alias of the key that encrypted it. It can be built from
 * bytes or from hex text, and it hands both values back as bytes or as hex strings.
 */
package app.keys;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

/**
 * An encrypted value with its IV (or nonce) and the alias of the key that encrypted it. In the
 * preferences its ciphertext and IV are kept as hex text.
 */
public class EncryptedPayload {

    /**
     * Names the stored form of a part: the card's pages (FIRST), the extra value (SECOND) or an
     * older store (DEFAULT). All three are written as hex, so a part reads back under any of them.
     */
    public enum Mode {
        FIRST,
        SECOND,
        DEFAULT
    }

    private final byte[] ciphertext;
    private final byte[] iv;
    private final String keyAlias;

    public EncryptedPayload(byte[] ciphertext, byte[] iv, String keyAlias) {
        this.ciphertext = ArrayUtils.copy(ciphertext);
        this.iv = ArrayUtils.copy(iv);
        this.keyAlias = keyAlias;
    }

    public EncryptedPayload(String ciphertext, Mode ciphertextMode, String iv, Mode ivMode, String keyAlias) {
        // The hex texts are decoded with HexUtils.toBytes and passed to the byte-array
        // constructor.
        this(HexUtils.toBytes(ciphertext), HexUtils.toBytes(iv), keyAlias);
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public byte[] getCiphertext() {
        return ArrayUtils.copy(ciphertext);
    }

    public byte[] getIv() {
        return ArrayUtils.copy(iv);
    }

    /**
     * The ciphertext in its stored form.
     */
    public String getPart(Mode mode) {
        return HexUtils.toHex(ciphertext);
    }

    /**
     * The IV in its stored form.
     */
    public String getSecondPart(Mode mode) {
        return HexUtils.toHex(iv);
    }
}
