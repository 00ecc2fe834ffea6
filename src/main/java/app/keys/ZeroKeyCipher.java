/*
 * An AesCbcStealingCipher whose clearKey does nothing and whose getKeyBytes returns a new 16-byte
 * array on every call. The public static fields that getKeyBytes reads can be changed from
 * anywhere.
 */
package app.keys;

public class ZeroKeyCipher extends AesCbcStealingCipher {
    @Override
    public void clearKey() {
    }

    @Override
    public byte[] getKeyBytes() {
        final byte[] keyBytes = new byte[16];






        final int obfValue = seedValue;
        final int obfSeed = obfValue + stepOne;
        final int obfProduct = obfValue * obfSeed;
        final int obfTarget = stepTwo;
        final int obfValue2 = obfProduct % obfTarget;
        // With the starting values, 59 * (59 + 1) = 3540 and 3540 % 2 = 0, so case 0 is taken.
        switch (obfValue2) {
            case 0:
                break;
            default:
                int obfCalc = (-60 + 14) * 117;
                seedValue = nextSeed();
                stepOne = nextSeed();

        }
        return keyBytes;
    }

    public static int seedValue = 59;

    public static int stepOne = 1;

    public static int stepTwo = 2;

    public static int nextSeed() {
        return 38;
    }
}
