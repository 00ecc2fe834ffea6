/*
 * Immutable options for opening a session: which file to select, the privacy and authentication
 * keysets, an optional static KEK pair, and flags for secure messaging, test vectors, dynamic KEK
 * and terminal privacy. The Builder collects these and derives both secure-messaging flags in
 * build, while the constructor rejects a missing privacy keyset or selection.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.auth.AuthenticationKeyset;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * Definition of session parameters used
 */
public class SessionParameters {

    /**
     * True only when the builder's disableSecureMessaging was called; reSelect reads it to switch
     * secure messaging off.
     */
    private final boolean secureMessagingDisabled;
    /**
     * Unless set explicitly, this is true exactly when an authentication keyset was given.
     */
    private final boolean requireSecureMessaging;
    private final boolean useTestVectors;

    private final Select select;
    private final AuthenticationKeyset authenticationKeyset;
    private final boolean useDynamicKek;
    private final boolean terminalPrivacyDisabled;

    private final PrivacyKeyset privacyKeyset;

    private final SymmetricKeyPair kekKeyPair;

    SessionParameters(boolean secureMessagingDisabled, boolean requireSecureMessaging, boolean useTestVectors,
                      Select select, AuthenticationKeyset authenticationKeyset, boolean useDynamicKek,
                      boolean terminalPrivacyDisabled, PrivacyKeyset privacyKeyset,
                      SymmetricKeyPair kekKeyPair) {
        // Checked here rather than in the builder, so build throws IllegalArgumentException for a
        // missing privacy keyset or selection.
        if (privacyKeyset == null) {
            throw new IllegalArgumentException("Privacy credential is required");
        }
        if (select == null) {
            throw new IllegalArgumentException("Select is required");
        }

        this.secureMessagingDisabled = secureMessagingDisabled;
        this.requireSecureMessaging = requireSecureMessaging;
        this.useTestVectors = useTestVectors;
        this.authenticationKeyset = authenticationKeyset;
        this.useDynamicKek = useDynamicKek;
        this.terminalPrivacyDisabled = terminalPrivacyDisabled;
        this.privacyKeyset = privacyKeyset;
        this.select = select;
        this.kekKeyPair = kekKeyPair;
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

    AuthenticationKeyset getAuthenticationKeyset() {
        return authenticationKeyset;
    }

    /**
     * True only for an AsymmetricAuthenticationKeyset; a null keyset or any other kind gives
     * false.
     */
    boolean isUseAkeAuthentication() {
        if (authenticationKeyset != null && authenticationKeyset instanceof AsymmetricAuthenticationKeyset) {
            return true;
        }

        return false;
    }

    boolean isUseDynamicKek() {
        return useDynamicKek;
    }

    PrivacyKeyset getPrivacyKeyset() {
        return privacyKeyset;
    }

    public SymmetricKeyPair getKekKeyPair() {
        return kekKeyPair;
    }

    boolean isTerminalPrivacyDisabled() {
        return this.terminalPrivacyDisabled;
    }

    /**
     * Fields left unset stay null or false; no builder method sets useDynamicKek, so it is always
     * passed on as false.
     */
    public static class Builder {
        /**
         * Boxed so that null can mean no choice was made, letting build derive a default from the
         * authentication keyset.
         */
        private Boolean requireSecureMessaging;
        private boolean disableTerminalPrivacy = false;

        private boolean useTestVectors = false;
        private Select select;
        private AuthenticationKeyset authenticationKeyset;
        private boolean useDynamicKek = false;
        private PrivacyKeyset privacyKeyset;
        private SymmetricKeyPair kekKeyPair;

        public SessionParameters build() {
            // The only setter stores false, so a non-null value means secure messaging was
            // explicitly disabled.
            boolean disabledSecureMessaging = requireSecureMessaging != null;
            Boolean requireSecureMessaging = this.requireSecureMessaging;

            // Default rule: a keyset present gives true, no keyset gives false.
            if (requireSecureMessaging == null) {
                requireSecureMessaging = authenticationKeyset != null;
            } else if (requireSecureMessaging && authenticationKeyset == null) {

                // An explicit true without an authentication keyset is rejected.
                throw new IllegalArgumentException("Secure messaging requires an authentication credential");
            }
            return new SessionParameters(disabledSecureMessaging, requireSecureMessaging, useTestVectors, select, authenticationKeyset, useDynamicKek,
                    disableTerminalPrivacy, privacyKeyset,
                    kekKeyPair);
        }

        public Builder setSelection(Select select) {
            this.select = select;
            return this;
        }

        public Builder setPrivacyKeyset(PrivacyKeyset privacyKeyset) {
            this.privacyKeyset = privacyKeyset;
            return this;
        }

        public Builder setAuthenticationKeyset(AuthenticationKeyset authenticationKeyset) {
            this.authenticationKeyset = authenticationKeyset;
            return this;
        }

        public Builder disableTerminalPrivacy() {
            this.disableTerminalPrivacy = true;
            return this;
        }

        /**
         * Both keys are wrapped into one SymmetricKeyPair, replacing any pair set before.
         */
        public Builder setStaticKeyEncryptionKey(SymmetricKey kekEnc, SymmetricKey kekMac) {
            this.kekKeyPair = new SymmetricKeyPair(kekEnc, kekMac);
            return this;
        }

        /**
         * Stores false, which build reads both as the requirement and, being non-null, as the
         * disabled flag.
         */
        public Builder disableSecureMessaging() {
            this.requireSecureMessaging = false;
            return this;
        }

        public Builder enableTestVectors() {
            this.useTestVectors = true;
            return this;
        }
    }
}
