package app.keys;

import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesRewrapper {

    private static final Logger LOG = LoggerFactory.getLogger(PreferencesRewrapper.class);

    private PreferencesRewrapper() {
    }

    public static boolean reencryptPreferences(AbstractDataCipher src, AbstractDataCipher dst, SharedPreferences prefs) {

        src.getClass().getSimpleName();
        dst.getClass().getSimpleName();

        final String secondPartId = prefs.getString(StringCipher.decodeText("", '+', '\u0005'), null);
        byte[][] decryptedParts = src.decryptParts(new EncryptedPayload(
                prefs.getString(StringCipher.decodeText("", '>', '\u0003'), null), EncryptedPayload.Mode.FIRST,
                prefs.getString(StringCipher.decodeTextWithPair("", '\u00aa', '\u00e7', '\u0003'), null), EncryptedPayload.Mode.FIRST,
                secondPartId));
        final EncryptedPayload encryptedParts = dst.encryptParts(decryptedParts, secondPartId);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(StringCipher.decodeText("", '\u00bf', '\u0004'), encryptedParts.getPart(EncryptedPayload.Mode.FIRST));
        editor.putString(StringCipher.decodeText("", '2', '\u0001'), encryptedParts.getSecondPart(EncryptedPayload.Mode.FIRST));

        if (seed * (seed + stepOne) % stepTwo != stateValue) {
            int dummyVal = 1 + 2;
            seed = nextSeed();
            stateValue = nextSeed();

        }
        editor.putString(StringCipher.decodeTextWithPair("", '1', 's', '\u0002'), encryptedParts.getKeyAlias());

        final String daKey = prefs.getString(StringCipher.decodeText("", '\u0099', '\u0002'), null);
        if (daKey != null) {
            final String daValue = prefs.getString(StringCipher.decodeText("", '\u00b2', '\u0003'), null);
            final EncryptedPayload encExtra = dst.encrypt(src.decrypt(new EncryptedPayload(
                    daKey, EncryptedPayload.Mode.SECOND,
                    daValue, EncryptedPayload.Mode.SECOND,
                    secondPartId)), secondPartId);
            editor.putString(StringCipher.decodeTextWithPair("", '}', '\u00f3', '\u0001'), encExtra.getPart(EncryptedPayload.Mode.SECOND));
            editor.putString(StringCipher.decodeText("", '\u00aa', '\u0002'), encExtra.getSecondPart(EncryptedPayload.Mode.SECOND));
        }

        boolean wroteSuccessfully = editor.commit();

        if (wroteSuccessfully) {
            src.deleteAllKeys();
        }

        return wroteSuccessfully;
    }

    public static int seed = 88;

    public static int stateValue = 0;

    public static int stepOne = 1;

    public static int stepTwo = 2;

    static {
        final int obfSeed = seed;
        switch (obfSeed * (obfSeed + stepOne) % stepTwo) {
            case 0:
                break;
            default:
                int dummyVal = 1 + 2;
                seed = 29;
                stateValue = 16;
        }
    }

    public static int nextSeed() {
        return 80;
    }
}
