package com.assaabloy.seos.access;

import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.internal.util.DataValidator;

/**
 * Host Authentication parameters used while mutual authentication of Card and terminal.
 */
public class TerminalAkeParameters {

    private final SeosConnection cardSeosConnection;
    private final SessionParameters cardSessionParameters;

    private final KeyNumber terminalKeyNumber;
    /**
     * Boxed but always filled from a primitive, so it is never null.
     */
    private final Boolean terminalGlobalKey;

    private final KeyNumber cardKeyNumber;
    private final Boolean cardGlobalKey;

    // terminal session is set when the terminal authentication command is executed
    private Session terminalSession;

    /**
     * @param cardSeosConnection    is a connection to a card application
     * @param cardSessionParameters is a configuration used during secure communication establishment with a card
     * @param terminalKeyNumber     is a key reference used by card application
     * @param terminalGlobalKey     indicated if terminal key is GlobalKey
     * @param cardKeyNumber         is a key reference used by terminal application to reference Card public key
     * @param cardGlobalKey         indicates if card public key reference is a GlobalKey
     */
    private TerminalAkeParameters(SeosConnection cardSeosConnection, SessionParameters cardSessionParameters,
                                  KeyNumber terminalKeyNumber, boolean terminalGlobalKey,
                                  KeyNumber cardKeyNumber, boolean cardGlobalKey) {

        // Connection, card parameters and both key numbers are required; a Builder that is missing
        // any of them fails in build.
        DataValidator.notNull(cardSeosConnection, "cardSeosConnection");
        DataValidator.notNull(cardSessionParameters, "cardSessionParameters");
        DataValidator.notNull(terminalKeyNumber, "terminalKeyNumber");
        DataValidator.notNull(cardKeyNumber, "cardKeyNumber");

        // The card session parameters' authentication keyset is checked at construction time.
        DataValidator.isNull(cardSessionParameters.getAuthenticationKeyset(), "authenticationKeySet");

        this.cardSeosConnection = cardSeosConnection;
        this.cardSessionParameters = cardSessionParameters;
        this.terminalKeyNumber = terminalKeyNumber;
        this.terminalGlobalKey = terminalGlobalKey;
        this.cardKeyNumber = cardKeyNumber;
        this.cardGlobalKey = cardGlobalKey;
    }

    /**
     * Returns a keyNumber of terminal which public keys used by card during terminal AKE
     *
     * @return keyNumber of terminal
     */
    public KeyNumber getTerminalKeyNumber() {
        return terminalKeyNumber;
    }

    /**
     * Returns if terminal keyNumber is from GlobalTable or LocalTable
     *
     * @return true if GlobalTable, false if LocalTable
     */
    public Boolean getTerminalGlobalKey() {
        return terminalGlobalKey;
    }

    /**
     * Returns a key reference of card public key used by terminal to perform Host AKE
     *
     * @return key reference of card public key
     */
    public KeyNumber getCardKeyNumber() {
        return cardKeyNumber;
    }

    /**
     * Returns if the card keyNumber, used by terminal, is from GlobalTable or LocalTable
     */
    public Boolean getCardGlobalKey() {
        return cardGlobalKey;
    }

    /**
     * Set by SessionImpl just before it establishes the card session, which reads it back as the
     * terminal side.
     */
    void setTerminalSession(Session session) {
        this.terminalSession = session;
    }

    /**
     * Return connection with target card used to perform ATM
     *
     * @return card connection
     */
    SeosConnection getCardSeosConnection() {
        return cardSeosConnection;
    }

    /**
     * Returns session parameters used during ATM
     *
     * @return card session parameters
     */
    SessionParameters getCardSessionParameters() {
        return cardSessionParameters;
    }

    /**
     * Returns established terminal session
     *
     * @return terminal session
     */
    Session getTerminalSession() {
        return this.terminalSession;
    }

    public static class Builder {
        private SeosConnection cardSeosConnection;
        private SessionParameters cardSessionParameters;
        private KeyNumber terminalKeyNumber;
        /**
         * Both global-key flags default to false when their setters are not called.
         */
        private boolean terminalGlobalKey;
        private KeyNumber cardKeyNumber;
        private boolean cardGlobalKey;

        /**
         * Each call builds a new instance with the current values; required fields are checked in
         * the constructor.
         */
        public TerminalAkeParameters build() {
            return new TerminalAkeParameters(cardSeosConnection, cardSessionParameters, terminalKeyNumber,
                    terminalGlobalKey, cardKeyNumber, cardGlobalKey);
        }

        /**
         * Sets the connection to the card used during ATM
         *
         * @param cardSeosConnection is a connection to a card with target application used during ATM
         * @return Builder
         */
        public Builder setCardSeosConnection(SeosConnection cardSeosConnection) {
            this.cardSeosConnection = cardSeosConnection;
            return this;
        }

        /**
         * Sets card session parameters used to establish connection with the card
         *
         * @param cardSessionParameters session configuration used during ATM
         * @return Builder
         */
        public Builder setCardSessionParameters(SessionParameters cardSessionParameters) {
            this.cardSessionParameters = cardSessionParameters;
            return this;
        }

        /**
         * Sets key number of terminal used during ATM
         *
         * @param terminalKeyNumber is a terminal key reference on target card
         * @return Builder
         */
        public Builder setTerminalKeyNumber(KeyNumber terminalKeyNumber) {
            this.terminalKeyNumber = terminalKeyNumber;
            return this;
        }

        /**
         * Sets global key indicator for a terminal key number during ATM
         *
         * @param terminalGlobalKey indicated if global key is used to reference terminal keyNumber on target card
         * @return Builder
         */
        public Builder setTerminalGlobalKey(boolean terminalGlobalKey) {
            this.terminalGlobalKey = terminalGlobalKey;
            return this;
        }

        /**
         * Sets card public key reference
         *
         * @param cardKeyNumber is a key number of public card key
         * @return Builder
         */
        public Builder setCardKeyNumber(KeyNumber cardKeyNumber) {
            this.cardKeyNumber = cardKeyNumber;
            return this;
        }

        /**
         * Sets global key indicator for card key number during ATM
         *
         * @param cardGlobalKey indicated if global key is used to reference card public key
         * @return Builder
         */
        public Builder setCardGlobalKey(boolean cardGlobalKey) {
            this.cardGlobalKey = cardGlobalKey;
            return this;
        }
    }
}
