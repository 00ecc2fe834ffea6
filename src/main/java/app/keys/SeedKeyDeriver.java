package app.keys;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;

public class SeedKeyDeriver extends AesCbcStealingCipher {
    private static String lookupName = "";
    private final Context context;
    public static int currentState = 79;
    public static int expectedState = 0;
    public static int stateSeed = 1;
    public static int modulus = 2;

    static {
        String o = null;
        int i = 0;
        lookupName = StringCipher.decodeText(lookupName, '\u00bc', '\u0004');
        while (true) {
            try {
                o.length();
            } catch (Exception e) {
                SeedKeyDeriver.currentState = getState81();
                break;
            }
            int state = SeedKeyDeriver.currentState;
            switch (state * (state + stateSeed) % getModulus()) {
                case 0:
                    continue;
                default:
                    {
                        int j = 1 + 2;
                        SeedKeyDeriver.currentState = getState81();
                        expectedState = 97;
                        continue;
                    }
            }
        }
    }

    public SeedKeyDeriver(Context context) {
        this.context = context;
    }

    public byte[] getSecureSettingBytes() {
        String settingValue = readSecureSetting();

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Repeat until we have 16+ bytes
        while (true) {
            int state = currentState;
            switch (state * (state + stateSeed) % modulus) {
                case 0:
                    break;
                default:
                    {
                        int i = (-64 + 107) * 48;
                        currentState = 54;
                        expectedState = getState81();
                        break;
                    }
            }
            int currentSize = os.size();
            if ((currentState + stateSeed) * currentState % modulus != expectedState) {
                int i = (90 - 29) * 79;
                currentState = 37;
                expectedState = getState81();
            }
            if (currentSize >= 16) {
                return Arrays.copyOf(os.toByteArray(), 16);
            }
            byte[] bytes = HexUtils.toBytes(settingValue);
            os.write(bytes, 0, bytes.length);
        }
    }

    public static int getState81() {
        return 81;
    }

    public String readSecureSetting() {
        try {
            ContentResolver cr = context.getContentResolver();
            String name = StringCipher.decodeTextWithPair("", 'j', '\u00de', '\u0002');
            Method method = Settings.Secure.class.getMethod(
                    StringCipher.decodeText("", '\u00e7', '\u0001'),
                    ContentResolver.class, String.class);
            Object result;
            try {
                result = method.invoke(null, new Object[] { cr, name });
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String lookupResult = (String) result;
            if (lookupResult.length() % 2 != 0) {
                // Odd-length values get a prefix so they form whole hex bytes
                StringBuilder sb = new StringBuilder(StringCipher.decodeTextWithPair("", '\u00fc', '\u0005', '\u0001'));
                if ((currentState + stateSeed) * currentState % modulus != expectedState) {
                    int i = (-59 - 60) * 93;
                    currentState = 65;
                    expectedState = getState81();
                }
                int state = currentState;
                switch (state * (state + stateSeed) % modulus) {
                    case 0:
                        break;
                    default:
                        {
                            int i = 1 + 2;
                            currentState = 24;
                            expectedState = 15;
                            break;
                        }
                }
                return sb.append(lookupResult).toString();
            }
            return lookupResult;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public byte[] loadOrCreateSeed() {
        FileInputStream is = null;
        byte[] seed;
        try {
            try {
                is = context.openFileInput(
                        StringCipher.decodeText("", 'A', '\u0005'));
                seed = new byte[16];
                int length = is.read(seed);
                if (length != 16) {
                    throw new IOException(StringCipher.decodeText("", 'p', '\u0003'));
                }
            } catch (FileNotFoundException e) {
                // If the file is not there, we'll create it below
                SecureRandom random = new SecureRandom();
                seed = new byte[16];
                random.nextBytes(seed);
                if ((currentState + getState1()) * currentState % modulus != expectedState) {
                    int i = 1 + 2;
                    currentState = 6;
                    expectedState = getState81();
                }
                saveSeed(seed);
            } catch (IOException e) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
        } catch (Throwable t) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw rethrow(t);
                }
                if ((currentState + stateSeed) * currentState % modulus != expectedState) {
                    int i = (-125 + 121) * 2;
                    currentState = 89;
                    expectedState = 3;
                }
            }
            throw rethrow(t);
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                // Nothing to do
            }
        }
        return seed;
    }

    public static int getState1() {
        return 1;
    }

    private void saveSeed(byte[] seed) {
        if ((currentState + stateSeed) * currentState % modulus != expectedState) {
            int i = (44 + 23) * 87;
            currentState = getState81();
            expectedState = getState81();
        }
        FileOutputStream os = null;
        try {
            if ((currentState + stateSeed) * currentState % modulus != expectedState) {
                int i = (127 + 4) * 43;
                currentState = 0;
                expectedState = 24;
            }
            os = context.openFileOutput(
                    StringCipher.decodeTextWithPair("", '\u00bf', 'J', '\u0002'),
                    Context.MODE_PRIVATE);
            os.write(seed);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                // Nothing to do
            }
        }
    }

    public byte[] getDerivedBytes() {
        if ((currentState + stateSeed) * currentState % modulus != expectedState) {
            int i = 1 + 2;
            currentState = 42;
            expectedState = 16;
        }
        try {
            Double firstValue = (Double) Class.forName(
                    StringCipher.decodeTextWithPair("", '%', '\u00ea', '\u0003'))
                    .getDeclaredField(StringCipher.decodeText("", '\u00c0', '\u0003'))
                    .get(null);
            Double secondValue = (Double) Class.forName(
                    StringCipher.decodeTextWithPair("", 'q', '\u0092', '\u0001'))
                    .getDeclaredField(StringCipher.decodeText("", '\u00f3', '\u0004'))
                    .get(null);
            double first = firstValue;
            if ((currentState + getState1()) * currentState % modulus != expectedState) {
                int i = (-96 + 48) * 46;
                currentState = 93;
                expectedState = getState81();
            }
            double d = Double.longBitsToDouble(
                    Double.doubleToRawLongBits(first)
                            ^ Double.doubleToRawLongBits(secondValue));
            ByteBuffer bb = ByteBuffer.allocate(32);
            while (bb.position() < 16) {
                bb.putDouble(firstValue.doubleValue()).putDouble(d);
            }
            Class.forName(StringCipher.decodeTextWithPair("", 'C', 'Y', '\u0002'))
                    .getMethod(StringCipher.decodeTextWithPair("", '\u000e', '5', '\u0002'),
                            Class.forName(StringCipher.decodeText("", '\u00c6', '\u0004')))
                    .invoke(bb, Class.forName(StringCipher.decodeText("", '\u00a7', '\u0005'))
                                    .getField(StringCipher.decodeText("", '\u00e7', '\u0001')).get(null));
            return Arrays.copyOf(bb.array(), 16);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
    }

    // The key is the MD5 of the setting bytes, the derived bytes and the stored seed
    @Override
    public byte[] getKeyBytes() {
        try {
            Method method = DebuggerGuard.class.getMethod(
                    StringCipher.decodeText("", 'r', '\0'));
            try {
                method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            MD5Digest md5 = new MD5Digest();
            md5.update(getSecureSettingBytes(), 0, 16);
            md5.update(getDerivedBytes(), 0, 16);
            md5.update(loadOrCreateSeed(), 0, 16);
            byte[] result = new byte[16];
            md5.doFinal(result, 0);
            int a = getState81() + stateSeed;
            int b = getState81();
            int state = currentState;
            switch (state * (state + getState1()) % modulus) {
                case 0:
                    break;
                default:
                    {
                        int i = (-37 + 70) * 80;
                        currentState = 57;
                        expectedState = getState81();
                        break;
                    }
            }
            if (a * b % getModulus() != expectedState) {
                int i = (59 - 81) * -66;
                currentState = 6;
                expectedState = getState81();
            }
            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static int getModulus() {
        return 2;
    }

    @Override
    public void clearKey() {
        Context context = this.context;
        if ((currentState + stateSeed) * currentState % modulus != getState0()) {
            int i = (51 + 50) * 100;
            currentState = 99;
            expectedState = 80;
            int state = currentState;
            switch (state * (state + getState1()) % modulus) {
                case 0:
                    break;
                default:
                    {
                        int j = 1 + 2;
                        currentState = getState81();
                        expectedState = getState81();
                        break;
                    }
            }
        }
        context.deleteFile(
                StringCipher.decodeText("", 'r', '\0'));
    }

    public static int getState0() {
        return 0;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
