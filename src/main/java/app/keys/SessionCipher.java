/*
 * Encrypts and decrypts the card's stored values with EaxCipher, asking SeedKeyDeriver for the key
 * bytes on every call instead of holding a key. Each value's nonce is carried in the payload's IV
 * field, so decrypt can use it again.
 */
package app.keys;

/**
 * The cipher of the card's stored state below API 23: AES in EAX mode under the key that
 * SeedKeyDeriver derives from the device, with a fresh random nonce for every value.
 */
public class SessionCipher extends AbstractDataCipher {

    private static final int NONCE_LENGTH = 16;

    private final SeedKeyDeriver keyDeriver;

    public SessionCipher(SeedKeyDeriver keyDeriver) {
        this.keyDeriver = keyDeriver;
    }

    @Override
    public EncryptedPayload encrypt(byte[] plaintext, String keyAlias) {
        // Two encryptions of the same plaintext differ, since each draws its own 16-byte nonce.
        byte[] nonce = EaxCipher.randomBytes(NONCE_LENGTH);
        return new EncryptedPayload(EaxCipher.encrypt(plaintext, keyDeriver.getKeyBytes(), nonce), nonce, keyAlias);
    }

    @Override
    public byte[] decrypt(EncryptedPayload payload) {
        return EaxCipher.decrypt(payload.getCiphertext(), keyDeriver.getKeyBytes(), payload.getIv());
    }

    /**
     * Deletes the stored seed, so the derived key changes.
     */
    @Override
    public void deleteAllKeys() {
        keyDeriver.clearKey();
    }

    /**
     * The derived key does not depend on the alias, which is kept as it is.
     */
    @Override
    public String prepareKeyAlias(String keyAlias) {
        return keyAlias;
    }

    @Override
    public boolean isFallbackAllowed() {
        return true;
    }
}
