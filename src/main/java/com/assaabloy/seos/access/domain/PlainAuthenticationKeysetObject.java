package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.internal.util.DataValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link com.assaabloy.seos.access.domain.AuthenticationKeysetObject Authentication KeySet Object} that uses plain keys.
 */
public final class PlainAuthenticationKeysetObject extends SymmetricKeysetObject<AuthenticationKeysetFlags> {

    private final byte[] encryptionKey;
    private final byte[] macKey;
    private final byte[] kekEncKey;
    private final byte[] kekMacKey;

    /**
     * Creates a new Plain authentication KeySet Object without KEK key.
     *
     * @param keyNumber
     *            target key in the device to place this KeySet object in
     * @param flags
     *            authentication flags see {@link com.assaabloy.seos.access.domain.AuthenticationKeysetFlags.Builder}.
     * @param encryptionKey
     *            The encryption key to use.
     * @param macKey
     *            The MAC key to use.
     */
    public PlainAuthenticationKeysetObject(KeyNumber keyNumber, AuthenticationKeysetFlags flags, byte[] encryptionKey, byte[] macKey) {
        this(keyNumber, flags, encryptionKey, macKey, null, null);
    }

    /**
     * Creates a new Plain authentication KeySet object.
     *
     * @param keyNumber
     *            target key in the device to place this keyset object in.
     * @param flags
     *            authentication flags see {@link com.assaabloy.seos.access.domain.AuthenticationKeysetFlags.Builder}.
     * @param encryptionKey
     *            The encryption key to use.
     * @param macKey
     *            The MAC key to use.
     * @param kekEncKey
     *            Optional KEK encryption key. or <code>null</code>.
     * @param kekMacKey
     *            Optional KEK MAC key to use for updating keysets. or <code>null</code>.
     */
    public PlainAuthenticationKeysetObject(KeyNumber keyNumber, AuthenticationKeysetFlags flags, byte[] encryptionKey, byte[] macKey, byte[] kekEncKey,
                                           byte[] kekMacKey) {
        super(keyNumber, flags);
        // Both keys must be exactly 16 bytes, although the parser below cuts them to the
        // algorithm's key size, so other sizes would be rejected here.
        DataValidator.length(encryptionKey, KEY_SIZE, "encryptionKey");
        this.encryptionKey = ArrayUtils.copy(encryptionKey);
        DataValidator.length(macKey, KEY_SIZE, "macKey");
        this.macKey = ArrayUtils.copy(macKey);
        // The KEK keys are optional and may be null.
        this.kekEncKey = ArrayUtils.copy(kekEncKey);
        this.kekMacKey = ArrayUtils.copy(kekMacKey);
    }

    @Override
    protected final List<SymmetricKey> keys(EncryptionAlgorithm encryptionAlgorithm) {
        List<SymmetricKey> keys = new ArrayList<>();
        // KEK keys are emitted first and only when both are present; if only one is given, both
        // are left out.
        if (kekEncKey != null && kekMacKey != null) {
            keys.add(new SymmetricKeyBc(encryptionAlgorithm, kekEncKey));
            keys.add(new SymmetricKeyBc(encryptionAlgorithm, kekMacKey));
        }
        keys.add(new SymmetricKeyBc(encryptionAlgorithm, encryptionKey));
        keys.add(new SymmetricKeyBc(encryptionAlgorithm, macKey));
        return keys;
    }

    static class Parser implements Parsable<PlainAuthenticationKeysetObject> {

        @Override
        public PlainAuthenticationKeysetObject parse(SeosTag tag, SeosTag nestedTag, byte[] data) {
            KeyNumber keyNumber = KeyNumber.fromSeosTag(tag);
            AuthenticationKeysetFlags flags = AuthenticationKeysetFlags.fromKeysetData(data);
            // The flags come first in the keyset data; the encryption key and then the MAC key
            // follow.
            byte[] keyData = Arrays.copyOfRange(data, flags.getFlagSize(), data.length);
            int keySize = EncryptionAlgorithm.fromKeyData(keyData).keySize();
            byte[] enc = Arrays.copyOfRange(keyData, 0, keySize);
            // Any bytes after the two keys, such as KEK keys, are not read, so parsed objects
            // never carry KEK keys.
            byte[] mac = Arrays.copyOfRange(keyData, keySize, keySize * 2);
            return new PlainAuthenticationKeysetObject(keyNumber, flags, enc, mac);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag nestedTag, byte[] data) {
            return KeyNumber.isKeysetTag(tag) && KeysetFlags.getKeyType(data) == KeysetFlags.KeyType.AUTHENTICATION_KEY;
        }
    }

}
