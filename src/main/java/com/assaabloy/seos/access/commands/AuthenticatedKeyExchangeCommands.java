package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

/**
 * Namespace for different AKE commands.
 * Use one of the following commands depending on which AKE features are supported by the reader.
 */
public class AuthenticatedKeyExchangeCommands {
    /**
     * Authentication commands without terminal privacy features.
     */
    public static class NoTerminalPrivacy {
        /**
         * Creates an AKE command with no terminal privacy
         * @param asymmetricAuthenticationKeyset The authentication key set
         * @param useDynamicKek Whether a dynamic KEK is used
         * @return command
         */
        public static Command<SessionCrypto> command(
                AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset,
                boolean useDynamicKek) {
            // Needs no prior step; it returns the session crypto directly.
            return new AkeCommand(asymmetricAuthenticationKeyset, useDynamicKek);
        }
    }

    /**
     * Authentication commands with terminal privacy.
     */
    public static class TerminalPrivacy {
        /**
         * Creates a terminal privacy command which exchanges ephemeral public keys.
         *
         * @param asymmetricAuthenticationKeyset The authentication key set
         * @param useDynamicKek Whether a dynamic KEK is used
         * @return A command which exchanges ephemeral public keys
         *         between the card and the terminal.
         */
        public static Command<byte[]> ephemeralExchange(
                AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset,
                boolean useDynamicKek) {
            // Step 1 of 2. Its byte[] result is the card ephemeral key, which must be passed to
            // certificateExchange.
            return new AkeWithPrivacyEphemeralExchange(asymmetricAuthenticationKeyset, useDynamicKek);
        }

        /**
         * Creates a terminal privacy command which sends the encrypted terminal certificate.
         * @param asymmetricAuthenticationKeyset The authentication key set
         * @param useDynamicKek Whether a dynamic KEK is used
         * @param cardEphemeral Exchanged with {@link TerminalPrivacy#ephemeralExchange(AsymmetricAuthenticationKeyset, boolean)}
         * @return A GAEN based key exchange command
         */
        public static Command<SessionCrypto> certificateExchange(
                AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset,
                boolean useDynamicKek,
                byte[] cardEphemeral) {
            // Step 2 of 2. It must use the same keyset as step 1, because the terminal ephemeral
            // key from that keyset derives the encryption key.
            return new AkeWithPrivacyCertificateExchange(asymmetricAuthenticationKeyset,
                    useDynamicKek, cardEphemeral);
        }
    }

    /**
     * Authentication commands with reverse terminal privacy (terminal mode)
     */
    public static class ReverseTerminalPrivacy {

        /**
         * Creates a reverse terminal privacy command that can be used when the reader is able to fetch the terminal ephemeral key
         * @param keyNumber Data object holding terminal's key
         * @param global Global flag of the command
         * @return The command
         */
        public static Command<byte[]> terminalEphemeralExchangeRequest(KeyNumber keyNumber, boolean global) {
            // Step 1 of 5 in terminal mode. Each later step takes the previous step's byte[]
            // result, so the order is fixed.
            return new AkeInTerminalModeEphemeralExchangeToTerminal(keyNumber, global);
        }

        /**
         * Forward the terminal's ephemeral key to the card.
         * @param terminalEphemeralExchangeResponse
         *        Returned from {@link ReverseTerminalPrivacy#terminalEphemeralExchangeRequest(KeyNumber, boolean)}
         * @param keyNumber Key number
         * @param global Global flag of the command
         * @return The command
         */
        public static Command<byte[]> cardEphemeralExchangeForward(byte[] terminalEphemeralExchangeResponse,
                                                                         KeyNumber keyNumber,
                                                                         boolean global) {
            // Step 2: sends the terminal's response on to the card.
            return new AkeInTerminalModeEphemeralExchangeToCard(terminalEphemeralExchangeResponse, keyNumber, global);
        }

        /**
         * Request the terminal certificate exchange using the card's ephemeral exchange response.
         * @param cardEphemeralExchangeResponse
         *        Returned from running {@link ReverseTerminalPrivacy#cardEphemeralExchangeForward(byte[], KeyNumber, boolean)}.
         * @param keyNumber Key number
         * @param global Global flag of the command
         * @return The command
         */
        public static Command<byte[]> terminalCertificateExchangeRequest(byte[] cardEphemeralExchangeResponse,
                                                                            KeyNumber keyNumber,
                                                                            boolean global) {
            // Step 3: sends the card's response back to the terminal.
            return new AkeInTerminalModeCertificateExchangeToTerminal(cardEphemeralExchangeResponse, keyNumber, global);
        }

        /**
         * Forward the response of the terminal certificate exchange to the card.
         *
         * @param terminalCertificateExchangeResponse Return from the
         *        {@link ReverseTerminalPrivacy#terminalCertificateExchangeRequest(byte[], KeyNumber, boolean)} command.
         * @param keyNumber Key number
         * @param global Global flag of the command
         * @return card's certificate exchange response
         */
        public static Command<byte[]> cardCertificateExchangeForward(
                byte[] terminalCertificateExchangeResponse, KeyNumber keyNumber, boolean global) {
            // Step 4: sends the terminal's certificate response to the card.
            return new AkeInTerminalModeCertificateExchangeToCard(terminalCertificateExchangeResponse, keyNumber, global);
        }

        /**
         * Parse the session crypto response returned when running
         * {@link ReverseTerminalPrivacy#cardCertificateExchangeForward(byte[], KeyNumber, boolean)}
         * @param cardCertificateExchangeResponse Returned from running
         *        {@link ReverseTerminalPrivacy#cardCertificateExchangeForward(byte[], KeyNumber, boolean)}
         * @param keyNumber Key number
         * @param global Global flag of the command
         * @return The session crypto
         */
        public static Command<SessionCrypto> terminalSessionCryptoRequest(
                byte[] cardCertificateExchangeResponse, KeyNumber keyNumber, boolean global) {
            // Step 5: the card's final response becomes the session crypto. The keyNumber and
            // global flag should match the earlier steps.
            return new AkeInTerminalModeSessionCrypto(cardCertificateExchangeResponse, keyNumber, global);
        }
    }
}
