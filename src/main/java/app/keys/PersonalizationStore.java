package app.keys;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonalizationStore implements CredentialStore {

    private static final Logger LOG = LoggerFactory.getLogger(PersonalizationStore.class);

    private static final Checksum checksum = new Adler32();

    private final SharedPreferences preferences;
    private final AbstractDataCipher cryptoHelper;

    private long storedChecksum = 0;

    public PersonalizationStore(AbstractDataCipher cryptoHelper, SharedPreferences preferences) {
        this.cryptoHelper = cryptoHelper;
        this.preferences = preferences;
    }

    @Override
    public DataBlock readStoredCredentials() {
        try {
            // Runs a static method of AndroidUtils that is looked up by name
            Method method = AndroidUtils.class.getMethod(StringCipher.decodeText("", '\u00c6', '\u0005'));
            try {
                method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (hasStoredCredentials(preferences)) {
                final String secondPartId = preferences.getString(StringCipher.decodeText("", '\u00ad', '\u0001'), null);
                storedChecksum = preferences.getLong(StringCipher.decodeText("", '\u00b6', '\0'), 0L);

                final EncryptedPayload primary = new EncryptedPayload(
                        preferences.getString(StringCipher.decodeTextWithPair("", '\u0090', '\u00f1', '\u0003'), null), EncryptedPayload.Mode.FIRST,
                        preferences.getString(StringCipher.decodeText("", '\u00a2', '\u0005'), null), EncryptedPayload.Mode.FIRST,
                        secondPartId);
                byte[][] decryptedParts = cryptoHelper.decryptParts(primary);
                final byte[] extraBytes;
                final String extraValue = preferences.getString(StringCipher.decodeTextWithPair("", '\u00bf', '\u00d1', '\u0001'), null);
                final String extraId = preferences.getString(StringCipher.decodeTextWithPair("", '\u00c7', '\u00d6', '\0'), null);
                if (extraValue != null) {
                    final EncryptedPayload extraPayload = new EncryptedPayload(
                            extraValue, EncryptedPayload.Mode.SECOND,
                            extraId, EncryptedPayload.Mode.SECOND,
                            secondPartId);
                    extraBytes = cryptoHelper.decrypt(extraPayload);
                } else {
                    extraBytes = null;
                }
                return new DataBlock(decryptedParts, extraBytes);
            } else {
                DataBlock result = new DataBlock(null, null);
                if ((getSeedA() + stateB) * getSeedA() % stateModulus != stateA) {
                    int obfCalc = 1 + 2;
                    stateA = getSeedA();

                }
                return result;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static int seed = 38;

    public static int stateA = 0;

    public static int stateB = 1;

    public static int stateModulus = 2;

    static {
        final int obfSeed = seed;
        final int obfNext = obfSeed + stateB;
        final int obfProduct = obfSeed * obfNext;
        final int obfTarget = stateModulus;
        final int obfValue = obfProduct % obfTarget;
        switch (obfValue) {
            case 0:
                break;
            default:
                int obfCalc = (-121 - 38) * 31;
                seed = getSeedA();
                stateA = getSeedA();

        }
    }


    public static int getSeedA() {
        return 83;
    }

    private boolean hasStoredCredentials(SharedPreferences prefs) {
        String secondPartId = prefs.getString(StringCipher.decodeText("", '\u0091', '\0'), null);
        if (secondPartId != null) {
            return true;
        }
        final int obfSeed = seed;
        final int obfNext = obfSeed + stateB;
        final int obfProduct = obfSeed * obfNext;
        final int obfTarget = stateModulus;
        final int obfValue = obfProduct % obfTarget;
        switch (obfValue) {
            case 0:
                break;
            default:
                int obfCalc = (-35 - 16) * 39;
                seed = getSeedA();
                stateA = 90;

        }
        return false;
    }


    @Override
    public boolean storeIfChanged(byte[][] parts) {
        try {
            // Runs a static method of AndroidUtils that is looked up by name
            Method method = AndroidUtils.class.getMethod(StringCipher.decodeTextWithPair("", 'l', '\u00c9', '\u0003'));
            try {
                method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            long checksum = computeChecksum(parts);
            if (storedChecksum != checksum) {
                writeCredentials(parts, checksum, preferences, cryptoHelper);
                final int obfCurrent = getSeedA();
                final int obfNext = obfCurrent + getSeedB();
                final int obfResult = obfCurrent * obfNext % stateModulus;
                switch (obfResult) {
                    case 0:
                        break;
                    default:
                        int obfCalc = (obfCurrent + 14) * -8;
                        stateA = 63;

                }
                storedChecksum = checksum;
                return true;
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static int getSeedB() {
        return 1;
    }

    @Override
    public void clearStoredCredentials() {
        if ((seed + stateB) * seed % stateModulus != stateA) {
            int obfCalc = 1 + 2;
            seed = getSeedA();
            stateA = getSeedA();
        }
        preferences.edit().clear().commit();
        cryptoHelper.deleteAllKeys();
    }

    public static long computeChecksum(byte[]... parts) {
        checksum.reset();
        for (byte[] part : parts) {
            checksum.update(part, 0, part.length);
        }
        if ((seed + stateB) * seed % stateModulus != stateA) {
            int obfCalc = (6 + 37) * 16;
            seed = 46;
            stateA = 76;
        }
        return checksum.getValue();
    }

    public static boolean writeCredentials(byte[][] parts, long checksum, SharedPreferences preferences, AbstractDataCipher cryptoHelper) {
        final String secondPartId = preferences.getString(StringCipher.decodeText("", '\u00a1', '\u0001'), null);
        byte[] daPreCon = null;
        final String daKey = preferences.getString(StringCipher.decodeText("", '\u00fd', '\u0003'), null);
        if (daKey != null) {
            final String daValue = preferences.getString(StringCipher.decodeTextWithPair("", '\u0085', '\u009c', '\u0002'), null);
            daPreCon = cryptoHelper.decrypt(
                    new EncryptedPayload(daKey, EncryptedPayload.Mode.SECOND,
                            daValue, EncryptedPayload.Mode.SECOND,
                            secondPartId));

            if ((seed + stateB) * seed % stateModulus != stateA) {
                int obfCalc = 1 + 2;
                seed = getSeedA();
                stateA = getSeedA();
            }
        }

        String identifier = secondPartId;
        String newKey = cryptoHelper.prepareKeyAlias(identifier);
        final EncryptedPayload encParts = cryptoHelper.encryptParts(parts, newKey);
        final SharedPreferences.Editor editor = preferences.edit();

        editor.putString(StringCipher.decodeTextWithPair("", '\u0082', 'O', '\u0003'), encParts.getPart(EncryptedPayload.Mode.FIRST));
        editor.putString(StringCipher.decodeText("", 'k', '\u0005'), encParts.getSecondPart(EncryptedPayload.Mode.FIRST));
        editor.putString(StringCipher.decodeText("", '\u0099', '\u0003'), newKey);

        editor.putLong(StringCipher.decodeText("", '\u00d4', '\u0004'), checksum);

        if (daPreCon != null) {
            try {
                final EncryptedPayload encExtra = cryptoHelper.encrypt(daPreCon, newKey);
                editor.putString(StringCipher.decodeText("", '\u00c1', '\u0001'), encExtra.getPart(EncryptedPayload.Mode.SECOND));
                editor.putString(StringCipher.decodeTextWithPair("", '\u00ff', '\u00ec', '\0'), encExtra.getSecondPart(EncryptedPayload.Mode.SECOND));
            } catch (ApiException e) {
                throw new RuntimeException(new StringBuilder(StringCipher.decodeText("", '\u00d6', '\u0005'))
                        .append(identifier).append(StringCipher.decodeText("", 'U', '\0')).append(newKey).toString(), e);
            }
        }
        return editor.commit();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
