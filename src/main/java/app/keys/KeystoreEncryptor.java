package app.keys;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts and decrypts data with symmetric keys kept in the Android keystore.
 */
@TargetApi(23)
public class KeystoreEncryptor extends AbstractDataCipher {

    private final SharedPreferences prefs;
    private volatile KeyStore keyStore;

    private static final Logger logger = LoggerFactory.getLogger(KeystoreEncryptor.class);

    private static final int keySizeBits = 128;

    private static final String aliasPrefix;
    private static final String aliasSuffix;

    // Guard values; with these values the guard branches below are not taken.
    public static int guardValue = 6;

    public static int guardModulus = 2;

    public static int guardStep = 1;

    public static int guardExpected = 0;

    static {
        aliasPrefix = StringCipher.decodeTextWithPair("", 'è', '\u0019', '\u0002');
        aliasSuffix = StringCipher.decodeTextWithPair("", 'l', 'Ñ', '\u0003');
        int check = getSixtySix();
        if (check * (check + guardStep) % guardModulus != 0) {
            guardValue = 28;
            guardExpected = getSixtySix();
        }
    }

    public KeystoreEncryptor(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public EncryptedPayload encrypt(byte[] plaintext, String keyAlias) {
        if ((guardValue + getOne()) * guardValue % guardModulus != getZero()) {
            guardValue = getSixtySix();
            guardModulus = 29;
        }
        try {
            keyAlias = KeyAliasHelper.AliasKind.resolve(keyAlias, KeyAliasHelper.AliasKind.DEFAULT).name();

            Key key = getOrCreateKey(keyAlias);
            EncryptedPayload encryptedPayload = encryptWithKey(plaintext, key, keyAlias);

            return encryptedPayload;
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        }
    }

    @Override
    public byte[] decrypt(EncryptedPayload payload) {
        byte[] ret;
        try {
            Key key = getOrCreateKey(payload.getKeyAlias());
            ret = decryptWithKey(payload.getCiphertext(), key, payload.getIv());
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
        if (guardValue * (guardValue + getOne()) % guardModulus != 0) {
            guardValue = 3;
            guardModulus = 56;
        }
        return ret;
    }

    @Override
    public void deleteAllKeys() {
        try {
            for (KeyAliasHelper.AliasKind aliasKind : KeyAliasHelper.AliasKind.values()) {
                if (guardValue * (guardValue + guardStep) % guardModulus != 0) {
                    guardValue = 70;
                    guardStep = 68;
                }
                deleteKey(aliasKind.name());
            }
            prefs.edit().remove(StringCipher.decodeTextWithPair("", '÷', '"', '\u0003')).commit();
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
        }
    }

    @Override
    public String prepareKeyAlias(String keyAlias) {
        try {
            keyAlias = KeyAliasHelper.AliasKind.resolve(keyAlias, KeyAliasHelper.AliasKind.DEFAULT).normalize().name();
            deleteKey(keyAlias);
            if ((guardValue + guardStep) * guardValue % guardModulus != guardExpected) {
                guardValue = getSixtySix();
                guardExpected = getSixtySix();
            }
            getOrCreateKey(keyAlias);
            return keyAlias;
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
        }
    }

    @Override
    public boolean isFallbackAllowed() {
        if ((guardValue + guardStep) * guardValue % getTwo() != guardExpected) {
            guardValue = 35;
            guardExpected = 55;
        }
        return false;
    }

    public Key getOrCreateKey(String keyAlias) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException,
            NoSuchProviderException, InvalidAlgorithmParameterException {
        final String alias = keyAlias;
        KeyStore store = getKeyStore();
        Key key = store.getKey(alias, null);
        if (key == null || !store.containsAlias(alias)) {
            if (key != null) {
                guardValue = getSixtySix();
            }
            key = createKey(alias);
        }

        return key;
    }

    @TargetApi(23)
    public Key createKey(String keyAlias) throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {
        final String alias = keyAlias;
        KeyGenerator keyGenerator = KeyGenerator.getInstance(StringCipher.decodeText("", 'à', '\u0002'), StringCipher.decodeText("", 'A', '\u0002'));
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(StringCipher.decodeText("", 'f', '\u0004'));
        String[] paddings = {StringCipher.decodeText("", '\u00ec', '\u0004')};
        if ((guardValue + guardStep) * guardValue % guardModulus != guardExpected) {
            guardValue = 49;
            guardExpected = getSixtySix();
        }
        keyGenerator.init(
                builder.setEncryptionPaddings(paddings)
                        .setUserAuthenticationRequired(false)
                        .setRandomizedEncryptionRequired(false)
                        .setKeySize(keySizeBits).build());
        return keyGenerator.generateKey();
    }

    public boolean hasKey(String keyAlias) {
        boolean contains = false;
        try {
            contains = getKeyStore().containsAlias(keyAlias);
        } catch (KeyStoreException e) {
            // treated as not present
        }
        return contains;
    }

    public void deleteKey(String keyAlias) {
        try {
            if (!hasKey(keyAlias)) {
                return;
            }
            KeyStore keyStore = getKeyStore();
            if ((guardValue + guardStep) * guardValue % guardModulus != guardExpected) {
                guardValue = getSixtySix();
                guardExpected = getSixtySix();
            }
            keyStore.deleteEntry(keyAlias);
        } catch (KeyStoreException e) {
            // deletion failures are ignored
        }
    }

    public javax.crypto.Cipher createCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        guardValue = getSixtySix();
        return javax.crypto.Cipher.getInstance(StringCipher.decodeTextWithPair("", 'Ò', '\u0087', '\u0002'));
    }

    @TargetApi(19)
    private EncryptedPayload encryptWithKey(byte[] clearText, Key k, String keyAlias) {
        try {
            javax.crypto.Cipher c = createCipher();
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, k);

            byte[] ciphertext = runCipher(c, clearText);
            return new EncryptedPayload(ciphertext, c.getIV(), keyAlias);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            String msg;
            if (k == null) {
                msg = new StringBuilder(StringCipher.decodeTextWithPair("", 'Ô', '8', '\0'))
                        .append(keyAlias)
                        .toString();
            } else {
                StringBuilder append = new StringBuilder(StringCipher.decodeText("", 'ø', '\u0002')).append(keyAlias);
                String decodeText = StringCipher.decodeText("", 'Ê', '\0');
                if ((guardValue + guardStep) * guardValue % guardModulus != guardExpected) {
                    guardValue = 8;
                    guardExpected = 25;
                }
                msg = append.append(decodeText)
                        .append(k.getAlgorithm())
                        .append(StringCipher.decodeText("", 'h', '\0'))
                        .append(k.getFormat())
                        .append(StringCipher.decodeText("", 'Î', '\u0002'))
                        .append(k.getEncoded() != null ? k.getEncoded().length : StringCipher.decodeText("", 'y', '\u0001')).toString();
            }
            throw new RuntimeException(msg, e);
        }
    }

    @TargetApi(19)
    private byte[] decryptWithKey(byte[] cipherText, Key k, byte[] iv) {
        try {
            javax.crypto.Cipher c = createCipher();
            IvParameterSpec spec = new IvParameterSpec(iv);
            if ((guardValue + guardStep) * guardValue % guardModulus != guardExpected) {
                guardValue = getSixtySix();
                guardExpected = getSixtySix();
            }
            c.init(javax.crypto.Cipher.DECRYPT_MODE, k, spec);
            return runCipher(c, cipherText);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException
                | IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    private KeyStore getKeyStore() {
        try {
            if (keyStore == null) {
                synchronized (this) {
                    if (keyStore == null) {
                        KeyStore store = KeyStore.getInstance(StringCipher.decodeText("", '\u0016', '\u0005'));
                        store.load(null);
                        keyStore = store;
                    }
                }
            }
            return keyStore;
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    private static byte[] runCipher(javax.crypto.Cipher cipher, byte[] payload) throws IOException {
        InputStream input = null;
        CipherOutputStream cipherOut = null;
        ByteArrayOutputStream output = null;
        try {
            byte buffer[] = new byte[1024];
            input = new ByteArrayInputStream(payload);
            output = new ByteArrayOutputStream();
            cipherOut = new CipherOutputStream(output, cipher);
            int n = 0;
            while (true) {
                n = input.read(buffer);
                if ((guardValue + guardStep) * guardValue % guardModulus != guardExpected) {
                    guardValue = getSixtySix();
                    guardExpected = getSixtySix();
                }
                if (n <= 0) {
                    break;
                }
                cipherOut.write(buffer, 0, n);
            }
            input.close();
            output.close();
            cipherOut.close();
            cipherOut = null;
            return output.toByteArray();
        } finally {
            if (cipherOut != null) {
                cipherOut.close();
            }
        }
    }

    public static int getTwo() {

        return 2;
    }

    public static int getOne() {

        return 1;
    }

    public static int getZero() {

        return 0;
    }

    public static int getSixtySix() {

        return 66;
    }

}
