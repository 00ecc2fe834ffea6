package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Parameters used to create an offline script containing APDU commands. No connection to the card
 * is needed while creating the script.
 * 
 * See {@link #selectionResult()} for more information.
 * 
 * @see #selectionResult()
 *
 */
public class ScriptParameters {

    private final Diversifier diversifier;
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final HashAlgorithm hashAlgorithm;
    private final SymmetricAuthenticationKeyset symmetricAuthenticationKeyset;
    private final int counter;
    private final boolean requireSecureMessaging;
    private final boolean secureMessagingDisabled;
    private final PrivacyKeyset privacyKeyset;
    private final boolean useTestVectors;
    private final Select select;
    private final boolean selectApplet;
    private final SymmetricKeyPair kekKeyPair;

    ScriptParameters(boolean selectApplet, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm,
            HashAlgorithm hashAlgorithm, boolean secureMessagingDisabled, boolean requireSecureMessaging, boolean useTestVectors, Select select,
            PrivacyKeyset privacyKeyset, SymmetricAuthenticationKeyset symmetricAuthenticationKeyset, int counter,
            SymmetricKeyPair kekKeyPair) {
        // Offline scripts always need a privacy keyset and an explicit selection, so these are
        // checked at construction.
        if (privacyKeyset == null) {
            throw new IllegalArgumentException("Privacy credential is required");
        }
        if (select == null) {
            throw new IllegalArgumentException("Select is required");
        }
        // An empty selection gives no ADF OID or GDF, so it cannot back an offline script.
        if (select.type() == Select.Type.EMPTY) {
            throw new IllegalArgumentException("Select EMPTY not supported for offline scripts");
        }
        this.diversifier = diversifier;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
        this.secureMessagingDisabled = secureMessagingDisabled;
        this.requireSecureMessaging = requireSecureMessaging;
        this.useTestVectors = useTestVectors;
        this.symmetricAuthenticationKeyset = symmetricAuthenticationKeyset;
        this.counter = counter;
        this.privacyKeyset = privacyKeyset;
        this.select = select;
        this.selectApplet = selectApplet;
        this.kekKeyPair = kekKeyPair;
    }

    /**
     * Returns a selection result for offline scripts, built from the diversifier, the card algorithms
     * and the ADF OID of the selection.
     * 
     * @return selection result
     * @throws IllegalStateException if the diversifier or any of the card algorithms is missing
     */
    SelectionResult selectionResult() {
        // Checked lazily rather than in the constructor, so parameters can be built before the
        // card data is known; calling this without them throws.
        if (diversifier == null) {
            throw new IllegalStateException("Diversifier is required");
        }
        if (encryptionAlgorithm == null) {
            throw new IllegalStateException("Encryption algorithm is required");
        }
        if (hashAlgorithm == null) {
            throw new IllegalStateException("Hash algorithm is required");
        }
        // For a GDF selection adfOid may be null, and that null is passed on.
        return new SelectionResult(encryptionAlgorithm, hashAlgorithm, select.adfOid(), diversifier);
    }

    boolean isSelectApplet() {
        return selectApplet;
    }

    boolean isRequireSecureMessaging() {
        return requireSecureMessaging;
    }

    boolean isSecureMessagingDisabled() {
        return secureMessagingDisabled;
    }

    boolean isUseTestVectors() {
        return useTestVectors;
    }

    Select getSelect() {
        return select;
    }

    SymmetricAuthenticationKeyset getSymmetricAuthenticationKeyset() {
        return symmetricAuthenticationKeyset;
    }

    PrivacyKeyset getPrivacyKeyset() {
        return privacyKeyset;
    }

    int getCounter() {
        return counter;
    }

    /**
     * Returns the static key encryption key pair, or {@code null} if none was set.
     *
     */
    public SymmetricKeyPair kekKeyPair() {
        return kekKeyPair;
    }

    /**
     * Builder for {@link ScriptParameters}.
     *
     */
    public static class Builder {
        private Diversifier diversifier;
        private EncryptionAlgorithm encryptionAlgorithm;
        private HashAlgorithm hashAlgorithm;
        /**
         * Boxed so that null can mean "never set" and be told apart from an explicit false.
         */
        private Boolean requireSecureMessaging;
        private int counter;
        private Select select;
        private PrivacyKeyset privacyKeyset;
        private SymmetricAuthenticationKeyset symmetricAuthenticationKeyset;
        private boolean useTestVectors = false;
        private boolean selectApplet = true;
        private SymmetricKeyPair kekKeyPair;

        /**
         * Secure messaging is enabled by default if {@link #setAuthenticationKeyset(SymmetricAuthenticationKeyset, int)} is called.
         *
         * @see #disableSecureMessaging() to disable secure messaging
         * @return script parameters
         */
        public ScriptParameters build() {
            // This is true whenever the caller set secure messaging explicitly; the only setter
            // stores false, so in practice it means "disabled on request".
            final boolean secureMessagingDisabled = requireSecureMessaging != null;
            boolean secureMessagingRequired = requireSecureMessaging != null && requireSecureMessaging;
            if (requireSecureMessaging == null) {
                // Default: secure messaging follows the presence of an authentication keyset.
                secureMessagingRequired = symmetricAuthenticationKeyset != null;
            } else if (requireSecureMessaging && symmetricAuthenticationKeyset == null) {
                throw new IllegalArgumentException("Secure messaging requires an authentication credential");
            }

            return new ScriptParameters(selectApplet, diversifier, encryptionAlgorithm, hashAlgorithm, secureMessagingDisabled, secureMessagingRequired,
                    useTestVectors, select, privacyKeyset, symmetricAuthenticationKeyset, counter, kekKeyPair);
        }

        /**
         * Seos selection. An {@link Select#selectEmptySeos()} selection is not supported.
         * 
         * @return this
         * @see Select#selectGdf()
         * @see Select#selectAdf
         */
        public Builder setSelection(Select select) {
            this.select = select;
            return this;
        }

        /**
         * Privacy credential required to support the given selection.
         * 
         * @return this
         */
        public Builder setPrivacyKeyset(PrivacyKeyset privacyKeyset) {
            this.privacyKeyset = privacyKeyset;
            return this;
        }

        /**
         * Symmetric authentication credentials and the counter value of the challenges generated for them.
         * Setting these enables secure messaging unless it is disabled.
         * 
         * @param symmetricAuthenticationKeyset credentials
         * @param counter challenge counter
         * @return this
         */
        public Builder setAuthenticationKeyset(SymmetricAuthenticationKeyset symmetricAuthenticationKeyset, int counter) {
            // A later call replaces both the keyset and the counter; the counter defaults to 0.
            this.symmetricAuthenticationKeyset = symmetricAuthenticationKeyset;
            this.counter = counter;
            return this;
        }

        /**
         * Disables secure messaging for this script.
         * 
         * @return this
         */
        public Builder disableSecureMessaging() {
            // This sticks even if a keyset is set later, because build() keeps any non-null value.
            this.requireSecureMessaging = false;
            return this;
        }

        /**
         * Enables test vectors. This should not be used in production.
         *
         * @return this
         */
        public Builder enableTestVectors() {
            useTestVectors = true;
            return this;
        }

        /**
         * Excludes the select applet command from the generated script.
         *
         * @return this
         */
        public Builder excludeSelectAppletCommand() {
            selectApplet = false;
            return this;
        }

        /**
         * Diversifier representing card identifier and other needed metadata.
         * 
         * @return this
         */
        public Builder setDiversifier(Diversifier diversifier) {
            this.diversifier = diversifier;
            return this;
        }

        /**
         * Encryption algorithm and hash implementation of the Seos.
         * 
         * @return this
         */
        public Builder setCardAlgorithms(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.hashAlgorithm = hashAlgorithm;
            return this;
        }

        /**
         * Sets a static key encryption key pair.
         *
         * @param kekEnc The key encryption key for encryption
         * @param kekMac The key encryption key for integrity protection
         * @return this
         */
        public Builder setStaticKeyEncryptionKey(SymmetricKey kekEnc, SymmetricKey kekMac) {
            // A new pair is built on each call, replacing any earlier one.
            this.kekKeyPair = new SymmetricKeyPair(kekEnc, kekMac);
            return this;
        }
    }
}
