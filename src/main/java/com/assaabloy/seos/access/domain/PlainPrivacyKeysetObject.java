/*
 * Holds a privacy keyset as raw byte arrays: an encryption key, a MAC key and an optional
 * key-encryption (KEK) pair. keys() turns these into SymmetricKeyBc objects for whichever
 * algorithm the caller asks for. The nested Parser reads a keyset tag payload as leading flag
 * bytes followed by the encryption key and then the MAC key, whose size comes from the key data
 * itself. Parsed objects get only the encryption and MAC keys.
 */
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
 * A PrivacyKeysetObject where the key material is not encrypted.
 */
public class PlainPrivacyKeysetObject extends SymmetricKeysetObject<PrivacyKeysetFlags> {
    /**
     * Both must be exactly KEY_SIZE bytes, checked by DataValidator in the constructor.
     */
    private final byte[] encryptionKey;
    private final byte[] macKey;

    /**
     * Either may be null; keys() uses them only when both are set.
     */
    private final byte[] kekEncKey;
    private final byte[] kekMacKey;

    public PlainPrivacyKeysetObject(KeyNumber keyNumber, PrivacyKeysetFlags flags, byte[] encryptionKey, byte[] macKey) {
        this(keyNumber, flags, encryptionKey, macKey, null, null);
    }

    public PlainPrivacyKeysetObject(KeyNumber keyNumber, PrivacyKeysetFlags flags, byte[] encryptionKey, byte[] macKey,
                                    byte[] kekEncKey, byte[] kekMacKey) {
        super(keyNumber, flags);
        DataValidator.length(encryptionKey, KEY_SIZE, "encryptionKey");
        this.encryptionKey = ArrayUtils.copy(encryptionKey);
        DataValidator.length(macKey, KEY_SIZE, "macKey");
        this.macKey = ArrayUtils.copy(macKey);
        this.kekEncKey = ArrayUtils.copy(kekEncKey);
        this.kekMacKey = ArrayUtils.copy(kekMacKey);
    }

   @Override
    protected List<SymmetricKey> keys(EncryptionAlgorithm encryptionAlgorithm) {
        List<SymmetricKey> keys = new ArrayList<>();

        // The list order is KEK encryption key, KEK MAC key, encryption key, MAC key. If only one
        // KEK array is non-null, both are left out and the list holds just the encryption and MAC
        // keys.
        if (kekEncKey != null && kekMacKey != null) {
            keys.add(new SymmetricKeyBc(encryptionAlgorithm, kekEncKey));
            keys.add(new SymmetricKeyBc(encryptionAlgorithm, kekMacKey));
        }
        keys.add(new SymmetricKeyBc(encryptionAlgorithm, encryptionKey));
        keys.add(new SymmetricKeyBc(encryptionAlgorithm, macKey));

        return keys;
    }

    public byte[] getEncryptionKey() {
        return ArrayUtils.copy(encryptionKey);
    }
    public byte[] getMacKey() {
        return ArrayUtils.copy(macKey);
    }

    static class Parser implements Parsable<PlainPrivacyKeysetObject> {

        @Override
        public PlainPrivacyKeysetObject parse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            KeyNumber keyNumber = KeyNumber.fromSeosTag(seosTag);
            PrivacyKeysetFlags flags = PrivacyKeysetFlags.fromKeysetData(data);
            // The first flags.getFlagSize() bytes are flags, and everything after them is key
            // material.
            byte[] keyData = Arrays.copyOfRange(data, flags.getFlagSize(), data.length);
            // Example: with a 16-byte key size, enc is keyData[0..16) and mac is keyData[16..32).
            // Arrays.copyOfRange pads with zeros if keyData is shorter than the range.
            int keySize = EncryptionAlgorithm.fromKeyData(keyData).keySize();
            byte[] enc = Arrays.copyOfRange(keyData, 0, keySize );
            byte[] mac = Arrays.copyOfRange(keyData, keySize, 2 * keySize);

            // The four-argument constructor is used, so a parsed keyset never carries KEK keys.
            return new PlainPrivacyKeysetObject(keyNumber, flags, enc, mac);
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            // Matches only keyset tags whose flag data reports the PRIVACY_KEY type.
            return KeyNumber.isKeysetTag(seosTag) && KeysetFlags.getKeyType(data) == KeysetFlags.KeyType.PRIVACY_KEY;
        }
    }
}
