/*
 * Encodes and decodes the flag bytes at the front of an authentication keyset. The first byte
 * carries pseudo-random mode, optional and secure-messaging bits alongside the bits defined by
 * KeysetFlags. A second byte exists only when the two-octet bit is set, and it carries last-auth
 * disable, static and dynamic KEK, and biometrics. fromKeysetData works out how many leading bytes
 * belong to the flags. Builder and AkeBuilder produce the plain and AKE layouts that
 * fromKeysetData expects.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import static com.assaabloy.seos.access.internal.util.BitOperation.asByte;
import static com.assaabloy.seos.access.internal.util.BitOperation.isBitSet;
import static com.assaabloy.seos.access.internal.util.BitOperation.setBit;

/**
 * Flags for authentication keys. To create an instance, use {@link Builder}.
 */
public final class AuthenticationKeysetFlags extends KeysetFlags {

    /**
     * Bit positions in the first flag byte.
     */
    private static final int PSEUDO_RANDOM_MODE_BIT = 3;
    private static final int OPTIONAL_BIT = 5;
    private static final int SECURE_MESSAGING_BIT = 7;

    /**
     * Bit positions in the second flag byte, read through isSetInSecondByte.
     */
    private static final int DISABLE_LAST_AUTH_BIT = 0;
    private static final int REQUIRE_STATIC_KEK = 2;
    private static final int REQUIRE_DYNAMIC_KEK = 3;
    private static final int REQUIRE_BIOMETRICS = 6;

    public enum KekMode {
        STATIC, DYNAMIC
    }

    public final boolean isOptional() {
        return isBitSet(flags[0], OPTIONAL_BIT);
    }

    public final boolean isSecureMessagingRequired() {
        return isBitSet(flags[0], SECURE_MESSAGING_BIT);
    }

    public final boolean isLastAuthenticationInfoDisabled() {
        return isSetInSecondByte(DISABLE_LAST_AUTH_BIT);
    }

    public final boolean isPseudoRandomMode() {
        return isBitSet(flags[0], PSEUDO_RANDOM_MODE_BIT);
    }

    public final boolean isStaticKekRequired() {
        return isSetInSecondByte(REQUIRE_STATIC_KEK);
    }

    public final boolean isDynamicKekRequired() {
        return isSetInSecondByte(REQUIRE_DYNAMIC_KEK);
    }

    public final boolean isBiometricsRequired() {
        return isSetInSecondByte(REQUIRE_BIOMETRICS);
    }

    public final boolean isAkeKey() {
        if (getKeyType() == KeyType.AUTHENTICATION_KEY_AKE) {
            return true;
        }
        return false;
    }

    @Override
    final byte[] encode() {
        byte[] encoded = super.encode();
        if (!isAkeKey()) {
            // For non-AKE keys this zeroes the byte after the flag bytes. That is index 1 with one
            // flag byte and index 2 with two, which is the reserved byte written by Builder.
            encoded[1 + (isBitSet(flags[0], TWO_OCTET_FLAGS_BIT) ? 1 : 0)] = 0;
        }
        // The result is a copy of the adjusted encoding.
        return ArrayUtils.copy(encoded);
    }

    AuthenticationKeysetFlags(byte[] flagsWithAdditionalData) {
        super(flagsWithAdditionalData);
    }

    /**
     * The size of the flags is worked out from the key data. The base size is 2: one flag byte
     * plus the reserved byte. The two-octet bit adds a second flag byte, making 3. If that second
     * byte also has the AKE bit set, there is no reserved byte, making 2 again. Pseudo-random mode
     * then adds 2 bytes of card data.
     */
    static AuthenticationKeysetFlags fromKeysetData(byte[] keysetData) {

        KeyType keyType = getKeyType(keysetData);
        if (keyType == KeyType.AUTHENTICATION_KEY || keyType == KeyType.AUTHENTICATION_KEY_AKE) {
            int flagsSize = 2;
            if (isBitSet(keysetData[0], TWO_OCTET_FLAGS_BIT)) {
                flagsSize++;
                if (isBitSet(keysetData[1], AKE_KEY_BIT)) {
                    flagsSize--;
                }
            }
            if (isBitSet(keysetData[0], PSEUDO_RANDOM_MODE_BIT)) {
                flagsSize += 2;
            }
            // Arrays.copyOf pads with zero bytes if the keyset data is shorter than flagsSize.
            return new AuthenticationKeysetFlags(Arrays.copyOf(keysetData, flagsSize));
        } else {
            throw new IllegalStateException("Invalid key type, key flags are not from an authentication key");
        }
    }

    /**
     * Builds the two-byte AKE layout. The two-octet bit is always set, and the second byte carries
     * the AKE bit. No reserved byte or pseudo-random bytes follow, which matches fromKeysetData's
     * size of 2 for AKE flags.
     */
    public static class AkeBuilder extends KeysetFlags.Builder<AkeBuilder> {

        private Boolean disableLastAuthenticationInfo;
        /**
         * Secure messaging stays required unless withOptionalSecureMessaging is called.
         */
        private boolean secureMessagingRequired = true;

        public AkeBuilder withOptionalSecureMessaging() {
            this.secureMessagingRequired = false;
            return this;
        }

        public AkeBuilder withLastAuthenticationInfoDisabled() {
            this.disableLastAuthenticationInfo = true;
            return this;
        }

        public AuthenticationKeysetFlags build() {

            FluentOutputStream flags = new FluentOutputStream();

            // byte 1
            int flagByte = 0;
            // commonFlags comes from KeysetFlags.Builder and supplies the starting bits for the
            // AKE key type.
            flagByte = commonFlags(KeyType.AUTHENTICATION_KEY_AKE);
            flagByte = setBit(flagByte, TWO_OCTET_FLAGS_BIT, true);
            flagByte = setBit(flagByte, SECURE_MESSAGING_BIT, secureMessagingRequired);
            byte flagByteAsByte = asByte(flagByte);
            flags.write(flagByteAsByte);

            // byte 2
            flagByte = 0;
            // A null value for disableLastAuthenticationInfo leaves this bit clear.
            flagByte = setBit(flagByte, DISABLE_LAST_AUTH_BIT, setAndTrue(disableLastAuthenticationInfo));
            flagByte = setBit(flagByte, AKE_KEY_BIT, true);
            flagByteAsByte = asByte(flagByte);
            flags.write(flagByteAsByte);

            return new AuthenticationKeysetFlags(flags.toByteArray());
        }

        private boolean setAndTrue(Boolean aBoolean) {
            if (aBoolean != null && aBoolean) {
                return true;
            }
            return false;
        }
    }

    public static class Builder extends KeysetFlags.Builder<Builder> {

        /**
         * optional has no default. build rejects it through DataValidator.notNull unless
         * withOptional was called.
         */
        private Boolean optional;
        private Boolean disableLastAuthenticationInfo;
        private boolean secureMessagingRequired = true;
        private Boolean staticKek;
        private Boolean dynamicKek;
        private Boolean requireBiometrics;
        /**
         * When this is non-null, pseudo-random mode is switched on and these two bytes are
         * appended after the reserved byte.
         */
        private Short pseudoRandomCardData;

        /**
         * Calling this once with each mode sets both KEK bits. A null kekMode throws
         * NullPointerException at the switch.
         */
        public Builder withKekMode(KekMode kekMode) {
            switch (kekMode) {
                case STATIC:
                    staticKek = true;
                    break;
                case DYNAMIC:
                    dynamicKek = true;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown KEK mode: " + kekMode);
            }
            return this;
        }

        public Builder withOptional(boolean optional) {
            this.optional = optional;
            return this;
        }

        public Builder withOptionalSecureMessaging() {
            this.secureMessagingRequired = false;
            return this;
        }

        public Builder withLastAuthenticationInfoDisabled() {
            this.disableLastAuthenticationInfo = true;
            return this;
        }

        public Builder withPseudoRandomMode(short pseudoRandomCardData) {
            this.pseudoRandomCardData = pseudoRandomCardData;
            return this;
        }

        public Builder withBiometricsRequired() {
            this.requireBiometrics = true;
            return this;
        }

        public AuthenticationKeysetFlags build() {

            DataValidator.notNull(optional, "optional");

            FluentOutputStream flags = new FluentOutputStream();

            // byte 1
            int flagByte = 0;
            flagByte = commonFlags(KeyType.AUTHENTICATION_KEY);
            flagByte = setBit(flagByte, PSEUDO_RANDOM_MODE_BIT, pseudoRandomCardData != null);
            // The two-octet bit tells decoders that a second flag byte follows. It is set only
            // when at least one second-byte option was chosen.
            flagByte = setBit(flagByte, TWO_OCTET_FLAGS_BIT, requiresSecondByte());
            flagByte = setBit(flagByte, OPTIONAL_BIT, optional);
            flagByte = setBit(flagByte, SECURE_MESSAGING_BIT, secureMessagingRequired);
            byte flagByteAsByte = asByte(flagByte);
            flags.write(flagByteAsByte);

            // byte 2 (only if any of its bits is set)
            flagByte = 0;
            flagByte = setBit(flagByte, DISABLE_LAST_AUTH_BIT, setAndTrue(disableLastAuthenticationInfo));
            flagByte = setBit(flagByte, REQUIRE_STATIC_KEK, setAndTrue(staticKek));
            flagByte = setBit(flagByte, REQUIRE_DYNAMIC_KEK, setAndTrue(dynamicKek));
            flagByte = setBit(flagByte, REQUIRE_BIOMETRICS, setAndTrue(requireBiometrics));
            // A zero second byte is left out. This stays consistent because requiresSecondByte
            // tests the same four options.
            if (flagByte != 0) {
                flagByteAsByte = asByte(flagByte);
                flags.write(flagByteAsByte);
            }

            // reserved byte
            byte reservedByte = 0;
            // The reserved byte is always written, and fromKeysetData counts it. For example,
            // optional plus biometrics gives byte 1, then 40, then 00, which is 3 bytes;
            // fromKeysetData also returns 3 because the AKE bit is clear.
            flags.write(reservedByte);

            // pseudo random card data (if applicable)
            if (pseudoRandomCardData != null) {
                // A Builder result with pseudo-random mode and no second byte is 4 bytes long,
                // matching 2 + 2 in fromKeysetData.
                flags.write(ByteUtils.shortToByteArray(pseudoRandomCardData));
            }

            return new AuthenticationKeysetFlags(flags.toByteArray());
        }

        /**
         * This must list exactly the bits written to the second byte, or the two-octet bit and the
         * presence of that byte would disagree.
         */
        private boolean requiresSecondByte() {
            return setAndTrue(disableLastAuthenticationInfo)
                    || setAndTrue(staticKek)
                    || setAndTrue(dynamicKek)
                    || setAndTrue(requireBiometrics);
        }

        /**
         * A null value counts as false.
         */
        private boolean setAndTrue(Boolean aBoolean) {
            if (aBoolean != null && aBoolean) {
                return true;
            }
            return false;
        }
    }
}
