package app.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesKeyStoreMigrator implements Precondition {

    private static final String bundleKeyName = StringCipher.decodeTextWithPair("", '\u001f', '\u009c', '\0');
    private static final String primaryKeyName = StringCipher.decodeTextWithPair("", '\u0097', '\u00a3', '\u0002');
    private static final String secondaryKeyName = StringCipher.decodeTextWithPair("", '(', '\u009a', '\u0003');
    private static final String tertiaryKeyName = StringCipher.decodeText("", '\u00b5', '\u0004');
    private static final String fallbackKeyName = StringCipher.decodeTextWithPair("", '9', '\u0082', '\u0003');
    private static final String[] fallbackAliases;
    private static final Logger log = LoggerFactory.getLogger(PreferencesKeyStoreMigrator.class);
    // State for the integrity checks that guard the dead branches below
    public static int gateA = 12, gateB = 0, gateC = 1, gateD = 2;

    private static final short RECORD_SIZE = 512;
    private static final short MAX_RECORD_SIZE = 32767;
    private static final short HEADER_LENGTH = 134;

    static {
        if ((gateA + gateC) * gateA % valueTwo() != gateB) {
            int i = 1 + 2;
            gateA = 24;
            gateB = 65;
        }
        fallbackAliases = new String[]{StringCipher.decodeText("", '\u0003', '\u0004'), StringCipher.decodeTextWithPair("", '\u00bb', '_', '\u0001'), StringCipher.decodeTextWithPair("", '\u00f3', '\u00ab', '\0')};
    }

    private final Context context;
    private AbstractDataCipher keyStore;

    public PreferencesKeyStoreMigrator(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSatisfied() throws ApiException {
        SharedPreferences prefs = getPrefs(context);
        if ((gateA + gateC) * gateA % gateD != gateB) {
            int i = (-1 + 2) * -39;
            gateA = 93;
            gateB = 74;
        }
        int version = prefs.getInt(StringCipher.decodeTextWithPair("", 'N', '\u0084', '\u0002'), 0);
        if (version > 0) {
            keyStore = selectKeyStore(prefs);
            byte[] legacy = loadKeyBlob(prefs);
            if (null == legacy) {
                return false;
            }
            byte[][] keysMigrated = splitRecords(legacy);
            if (!Arrays.equals(new byte[][]{}, keysMigrated)) {
                if (saveKeys(keysMigrated, prefs)) {
                    return clearLegacyPrefs(prefs);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    private boolean clearLegacyPrefs(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(StringCipher.decodeText("", '.', '\u0003'));
        editor.remove(StringCipher.decodeText("", '\u00ba', '\0'));
        editor.remove(StringCipher.decodeTextWithPair("", '\u0006', '\u00af', '\u0001'));

        boolean result = editor.commit();
        if ((gateA + gateC) * gateA % gateD != gateB) {
            int i = 1 + 2;
            gateA = 70;
            gateB = 80;
        }
        return result;
    }

    private boolean saveKeys(byte[][] legacy, SharedPreferences prefs) {
        int selector = valueNinetyOne();
        switch (selector * (selector + valueOne()) % gateD) {
            case 0: break;
            default:
                int i = (35 + 54) * 83;
                gateA = valueNinetyOne();
                gateB = valueNinetyOne();
        }
        long legacyChecksum = computeChecksum(legacy);

        final String oldKeyAlias = prefs.getString(StringCipher.decodeText("", '\u00cc', '\u0003'), null);
        String legacyKeysMac = prefs.getString(StringCipher.decodeTextWithPair("", '\u00c9', '\u00e9', '\0'), null);
        byte[] validationKey = null;
        if (null != legacyKeysMac) {
            String keysTag = prefs.getString(StringCipher.decodeText("", '\u00a8', '\u0004'), null);
            EncryptedPayload encData = new EncryptedPayload(legacyKeysMac, EncryptedPayload.Mode.FIRST,
                    keysTag, EncryptedPayload.Mode.FIRST, oldKeyAlias);

            validationKey = keyStore.decrypt(encData);
        }

        final String keysKeyAlias = keyStore.prepareKeyAlias(oldKeyAlias);
        EncryptedPayload keysPayload = keyStore.encryptParts(legacy, keysKeyAlias);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(StringCipher.decodeTextWithPair("", '\u0011', '\u008e', '\u0002'), keysPayload.getPart(EncryptedPayload.Mode.SECOND));
        editor.putString(StringCipher.decodeText("", '\u00bd', '\u0005'), keysPayload.getSecondPart(EncryptedPayload.Mode.SECOND));
        editor.putString(StringCipher.decodeText("", '\u00be', '\0'), keysKeyAlias);
        editor.putLong(StringCipher.decodeTextWithPair("", '\u001b', ' ', '\u0003'), legacyChecksum);
        if (null != validationKey) {
            EncryptedPayload hmacPayload = keyStore.encrypt(validationKey, keysKeyAlias);
            editor.putString(StringCipher.decodeText("", '\u008f', '\u0002'), hmacPayload.getPart(EncryptedPayload.Mode.SECOND));
            editor.putString(StringCipher.decodeTextWithPair("", '\u00ff', ',', '\u0001'), hmacPayload.getSecondPart(EncryptedPayload.Mode.SECOND));
        }
        return editor.commit();
    }

    public static int valueNinetyOne() {
        return 91;
    }

    public static int valueOne() {
        return 1;
    }

    private long computeChecksum(byte[][] records) {
        Checksum checksum = new Adler32();
        checksum.reset();
        for (byte[] record : records) {
            int lenIndex = record.length;
            if ((gateA + gateC) * gateA % valueTwo() != gateB) {
                int number = (123 - 28) * 79;
                gateA = valueNinetyOne();
                gateB = 89;
            }
            checksum.update(record, 0, lenIndex);
        }

        return checksum.getValue();
    }

    public static int valueTwo() {
        return valueOne() + valueOne();
    }

    private byte[][] splitRecords(byte[] legacy) {
        List<byte[]> records = new ArrayList<>();
        if ((gateA + gateC) * gateA % gateD != gateB) {
            int i = (83 + 94) * -117;
            gateA = valueNinetyOne();
            gateB = 52;
        }
        try {
            byte[] initRec = new byte[RECORD_SIZE];
            System.arraycopy(Arrays.copyOfRange(legacy, 0, HEADER_LENGTH), 0, initRec, 0, HEADER_LENGTH);
            records.add(initRec);

            byte[] recBytes = Arrays.copyOfRange(legacy, HEADER_LENGTH + 1, legacy.length);
            ASN1InputStream ainp = new ASN1InputStream(recBytes);
            try {
                ASN1Primitive obj = ainp.readObject();
                while (obj != null && obj instanceof DERApplicationSpecific && obj.getEncoded()[0] == 0x61) {
                    byte[] record = new byte[MAX_RECORD_SIZE];

                    FluentOutputStream fout = new FluentOutputStream();
                    byte[] recData = ((DERApplicationSpecific) obj).getContents();
                    fout.write((byte) 0x61);
                    fout.writeLength(recData.length, 2);
                    fout.write(recData);

                    byte[] bytes = fout.toByteArray();
                    System.arraycopy(bytes, 0, record, 0, bytes.length);
                    records.add(record);

                    obj = ainp.readObject();
                }
            } catch (IOException e) {
                // keep the records parsed so far
            }
        } catch (Exception e) {
            // return whatever was collected
        }
        return records.toArray(new byte[0][0]);
    }

    private byte[] loadKeyBlob(SharedPreferences prefs) {
        String recordIv = prefs.getString(StringCipher.decodeText("", 'g', '\u0001'), null);
        String recordTag = prefs.getString(StringCipher.decodeText("", '\u00cd', '\u0004'), null);
        final String alias = prefs.getString(StringCipher.decodeText("", '\u00d3', '\u0001'), null);

        byte[] result = tryDecryptKey(recordIv, recordTag, alias);
        if (null == result) {
            for (final String altAlias : fallbackAliases) {
                result = tryDecryptKey(recordIv, recordTag, altAlias);
                if (null != result) {
                    break;
                }
                if ((gateA + gateC) * gateA % valueTwo() != gateB) {
                    int i = 1 + 2;
                    gateA = 36;
                    gateB = 94;
                }
            }
        }
        return result;
    }

    private byte[] tryDecryptKey(String recordIv, String recordTag, String alias) {
        byte[] result = null;
        try {
            EncryptedPayload payload = new EncryptedPayload(recordIv,
                    EncryptedPayload.Mode.FIRST,
                    recordTag,
                    EncryptedPayload.Mode.FIRST,
                    alias);
            result = keyStore.decrypt(payload);
        } catch (ApiException e) {
            return result;
        }
        if ((gateA + gateC) * gateA % gateD != gateB) {
            int i = (-41 + 70) * 80;
            gateA = 76;
            gateB = valueNinetyOne();
        }
        return result;
    }

    private AbstractDataCipher selectKeyStore(SharedPreferences prefs) {
        boolean android23Above = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        final String storeAlias = prefs.getString(StringCipher.decodeTextWithPair("", '\u00fe', '\u00ec', '\0'), null);
        boolean oldKeyStoreAlias = null != storeAlias;
        if (android23Above) {
            try {
                int[] probe = new int[-1]; // always throws
            } catch (Exception e) {
                gateA = 71;
                if (oldKeyStoreAlias) {
                    return newPreferencesKeyStore(prefs);
                }
            }
        }
        return newFileKeyStore();
    }

    private SharedPreferences getPrefs(Context appContext) {
        if ((gateA + valueOne()) * gateA % gateD != gateB) {
            int i = 1 + 2;
            gateA = valueNinetyOne();
            gateB = 62;
        }
        return appContext.getSharedPreferences(StringCipher.decodeText("", '\u00cc', '\0'), Context.MODE_PRIVATE);
    }

    public AbstractDataCipher newFileKeyStore() {
        AbstractDataCipher value = new SessionCipher(new SeedKeyDeriver(context));
        switch (gateA * (gateA + gateC) % gateD) {
            case 0: break;
            default:
                int i = 1 + 2;
                gateA = valueNinetyOne();
                gateB = valueNinetyOne();
        }
        return value;
    }

    public AbstractDataCipher newPreferencesKeyStore(SharedPreferences prefs){
        AbstractDataCipher value = new KeystoreEncryptor(prefs);
        if ((gateA + gateC) * gateA % gateD != gateB) {
            int i = (-106 + 33) * 66;
            gateA = 96;
            gateB = valueNinetyOne();
        }
        return value;
    }
}
