package app.keys;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedPreferences implements Precondition {

    public static final String encodedKeyNameOne = StringCipher.decodeText("", '\u00f3', '\u0002');
    public static final String encodedKeyNameTwo = StringCipher.decodeTextWithPair("", '\u00f3', '\u0016', '\u0002');
    public static final String encodedKeyNameThree = StringCipher.decodeText("", 'L', '\u0005');
    private static final Logger log = LoggerFactory.getLogger(EncryptedPreferences.class);
    private final Context context;
    private final SharedPreferences preferences;
    public static final short maxBlobSize = Short.MAX_VALUE;


    public EncryptedPreferences(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(StringCipher.decodeText("", '\u00d1', '\0'), Context.MODE_PRIVATE);
    }

    @Override
    public boolean isSatisfied() {
        boolean hasInsecurePreferences = preferences.getString(StringCipher.decodeTextWithPair("", '5', '\u000b', '\u0003'), null) != null &&
                preferences.getString(StringCipher.decodeTextWithPair("", '\u0084', '\u0011', '\u0003'), null) == null;

        if (!hasInsecurePreferences) {
            return true;
        }

        AbstractDataCipher cipher = createCipher();

        String encryptedIdentityData = preferences.getString(StringCipher.decodeTextWithPair("", '\u00f5', '\u00fe', '\u0003'), null);
        String encryptedPlainTextData = preferences.getString(StringCipher.decodeText("", '\u0084', '\u0002'), null);

        EncryptedPayload currentPayload = new EncryptedPayload(encryptedIdentityData, EncryptedPayload.Mode.DEFAULT,
                encryptedPlainTextData, EncryptedPayload.Mode.DEFAULT,
                null);

        byte[] existingKeyValue = cipher.decrypt(currentPayload);

        // Re-encrypt smaller values padded with zeros to a fixed block size
        if (existingKeyValue.length < maxBlobSize) {

            byte[] fixedSizedBlock = new byte[maxBlobSize];
            System.arraycopy(existingKeyValue, 0, fixedSizedBlock, 0, existingKeyValue.length);
            EncryptedPayload encryptedPayload = cipher.encrypt(fixedSizedBlock, null);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(StringCipher.decodeText("", '\u00bb', '\u0002'), encryptedPayload.getPart(EncryptedPayload.Mode.DEFAULT));
            editor.putString(StringCipher.decodeText("", 'h', '\u0001'), encryptedPayload.getSecondPart(EncryptedPayload.Mode.DEFAULT));

            return editor.commit();
        }
        return true;
    }

    public AbstractDataCipher createCipher() {
        return new SessionCipher(new SeedKeyDeriver(context));
    }
}
