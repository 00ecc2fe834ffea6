package com.assaabloy.mobilekeys.common.invitation;

import com.assaabloy.mobilekeys.common.tools.Base32;
import com.assaabloy.mobilekeys.common.tools.StringUtils;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.StringTokenizer;

public class InvitationCode {

    /**
     * Layout: 1 environment byte plus 9 random bytes = 10 bytes = 80 bits, which is exactly 16
     * base 32 characters of 5 bits each.
     */
    private static final int HALF_BYTE_IN_BITS = 4;
    private static final int LOW_BITS_FILTER = 0x0F;
    private static final int HIGH_BITS_FILTER = 0xF0;
    private static final int RANDOM_DATA_SEED_LENGTH = 9;
    private static final int CODE_CHARACTERS = 16;

    private static final String PART_SEPARATOR = "-";
    private static final int CODE_PART_SIZE = 4;
    private static final int CODE_PARTS = 4;
    private final int environment;
    private final byte[] invitationCode;

    /**
     * Creates a new random invitation code for the given environment.
     * <p>
     * The code is a 16 character base 32 string, formatted as four parts separated by dashes.
     * <p>The code is constructed as follows:
     * <ul><li>The high 4 bits of byte 0 hold the environment code.</li>
     * <li>The remaining bits are random.</li>
     * <li>Random values are chosen so that the encoded code matches the regex [^10IO]*, meaning that
     * the characters 1, 0, I and O never appear.</li></ul>
     * <p>
     * @param environment the environment code, between 0 and 15
     * @throws IllegalArgumentException if environment is not a valid code
     */
    public InvitationCode(int environment) {
        if (environment < 0 || environment > 15) {
            throw new IllegalArgumentException("Environment code must be between 0 and 15");
        }
        this.environment = environment;
        invitationCode = randomCodeForEnvironment(environment);
    }

    public InvitationCode(Environment environment) {
        this(environment.environmentCode());
    }

    private byte[] randomCodeForEnvironment(int environment) {

        // Each new byte is tested by encoding the whole prefix, because base 32 characters span
        // byte boundaries. A byte can change characters already produced.
        ByteArrayOutputStream codeByteOutputStream = new ByteArrayOutputStream();
        String regex = "[^10IO]*";

        codeByteOutputStream.write(getValidEnvByte(environment, regex));

        addRndStreamData(codeByteOutputStream, RANDOM_DATA_SEED_LENGTH, regex);

        return codeByteOutputStream.toByteArray();
    }

    private void addRndStreamData(ByteArrayOutputStream codeByteOutputStream, int amount, String regex) {

        for (int i = 0; i < amount; i++) {
            boolean okay = false;
            int overflow = 0;
            while (!okay) {
                overflow++;
                byte[] bytes = codeByteOutputStream.toByteArray();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(bytes, 0, bytes.length);
                byte[] tmp = new byte[1];
                SecureRandom random = new SecureRandom();
                random.nextBytes(tmp);
                baos.write(tmp, 0, 1);

                String testEncode = Base32.encode(baos.toByteArray());

                if (testEncode.matches(regex)) {
                    codeByteOutputStream.write(tmp, 0, 1);
                    okay = true;
                }
                // Each byte gets at most 100 draws, after which the loop fails rather than
                // spinning forever on a regex that cannot be matched.
                if (overflow > 100) {
                    throw new java.lang.RuntimeException("Suspected endless loop. Probably due to an invalid regexp string.");
                }
            }
        }
    }

    private byte getValidEnvByte(int environment, String regex) {
        byte firstByte = 0;
        boolean isFirstGood = false;
        while (!isFirstGood) {
            // The high nibble carries the environment and the low nibble is random (0 to 15).
            // Example: environment 2 gives 0x20 to 0x2F.
            firstByte = (byte) ((byte) (environment << HALF_BYTE_IN_BITS) + new SecureRandom().nextInt(CODE_CHARACTERS));
            byte[] testArr = new byte[1];
            testArr[0] = firstByte;

            String encodedFirstByte = Base32.encode(testArr);
            if (encodedFirstByte.matches(regex)) {
                isFirstGood = true;
            }
        }

        return firstByte;
    }

    /**
     * A dash goes after characters 4, 8 and 12 but not after the last, giving the form
     * XXXX-XXXX-XXXX-XXXX.
     */
    public String formatEncoded() {
        StringBuilder formattedEncoded = new StringBuilder();

        String encoded = encoded();
        for (int i = 0; i < CODE_CHARACTERS; ) {
            formattedEncoded.append(encoded.charAt(i++));
            if (i < CODE_CHARACTERS && i % CODE_PART_SIZE == 0) {
                formattedEncoded.append(PART_SEPARATOR);
            }
        }
        return formattedEncoded.toString();
    }

    String encoded() {
        return Base32.encode(invitationCode);
    }

    public int environment() {
        return environment;
    }

    /**
     * This reads the high nibble of the first decoded byte. The code may be given with or without
     * its dashes.
     */
    public static int environmentFromCode(String code) {
        byte[] codeBytes = Base32.decode(code.replace(PART_SEPARATOR, ""));
        return (codeBytes[0] & HIGH_BITS_FILTER) >> HALF_BYTE_IN_BITS;
    }

    /**
     * Only the shape is checked, four parts of four characters, not the alphabet. StringTokenizer
     * merges consecutive dashes, so repeated separators still pass.
     */
    public static boolean validateCodeFormat(String code) {

        if (StringUtils.isEmpty(code)) {
            return false;
        }

        StringTokenizer stringTokenizer = new StringTokenizer(code, PART_SEPARATOR);
        if (stringTokenizer.countTokens() != CODE_PARTS) {
            return false;
        }

        while (stringTokenizer.hasMoreTokens()) {
            if (stringTokenizer.nextToken().length() != CODE_PART_SIZE) {
                return false;
            }
        }

        return true;
    }

    public static byte[] decode(String code) {
        if (!validateCodeFormat(code)) {
            throw new IllegalArgumentException("Invalid invitation code format");
        }

        // Dashes are removed before decoding, so the 16 characters decode back to the 10 code
        // bytes.
        String codeWithoutSeparators = code.replace(PART_SEPARATOR, "");
        return Base32.decode(codeWithoutSeparators);
    }
}
