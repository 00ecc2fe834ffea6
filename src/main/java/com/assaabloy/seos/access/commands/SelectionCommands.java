package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

/**
 * {@link Command}s for selecting application or file on card.
 */
public final class SelectionCommands {

    /**
     * Static factory holder only; it is never instantiated.
     */
    private SelectionCommands() {
    }

    /**
     * Selects SEOS application by AID.
     *
     * @return the AID selection command
     */
    public static Command<Void> selectSeosByAID() {
        // Each call returns a new command object, so callers can hold or reuse results
        // independently.
        return new SelectSeosAID();
    }

    /**
     * Selects GDF (Global Directory File).
     * <p>
     * See {@link #selectGdfWithPrivacy(PrivacyKeyset)} for GDF with privacy.
     *
     * @return the selectGdf command
     */
    public static Command<Void> selectGdf() {
        return new SelectGdf();
    }

    /**
     * Selects GDF (Global Directory File) using a privacy keyset.
     *
     * @param gdfPrivacyKeyset the privacy keyset for GDF
     * @return the selectGdfWithPrivacy command
     */
    public static Command<SelectionResult> selectGdfWithPrivacy(PrivacyKeyset gdfPrivacyKeyset) {
        // The returned command parses the card response into a SelectionResult, unlike the plain
        // GDF selection, which yields nothing.
        return new SelectGdfWithPrivacy(gdfPrivacyKeyset);
    }

    /**
     * Selects one or more ADFs using a privacy keyset. The response is a {@link SelectionResult}.
     * <p>
     * See {@link #extendedSelectAdfWithPrivacy(PrivacyKeyset, Oid, Oid...)} for the 'extended' command.
     *
     * @param gdfPrivacyKeyset the privacy keyset
     * @param adfOid  initial ADF reference to which response will be given
     * @param additionalAdfOids non-initial ADFs (additional) to be selected.
     * @return the selectAdfWithPrivacy command
     */
    public static Command<SelectionResult> selectAdfWithPrivacy(
            PrivacyKeyset gdfPrivacyKeyset,
            Oid adfOid,
            Oid... additionalAdfOids) {
        // The initial ADF comes first and the additional ADFs follow in argument order; an empty
        // varargs array selects just the initial ADF.
        return new SelectAdfWithPrivacy(gdfPrivacyKeyset, adfOid, additionalAdfOids);
    }

    /**
     * 'Extended' version of {@link #selectAdfWithPrivacy(PrivacyKeyset, Oid, Oid...)}.
     *
     * @param privacyKeyset the privacy keyset to use
     * @param adfOid  initial ADF reference to which response will be given
     * @param additionalAdfOids non-initial ADFs (additional) to be selected.
     * @return the extendedSelectAdfWithPrivacy command
     */
    public static Command<SelectionResult> extendedSelectAdfWithPrivacy(
            PrivacyKeyset privacyKeyset,
            Oid adfOid,
            Oid... additionalAdfOids) {
        // Same arguments as the non-extended form, but the keyset is passed to a different command
        // class, so the two are not interchangeable.
        return new AdminSelectAdfWithPrivacy(privacyKeyset, adfOid, additionalAdfOids);
    }

    /**
     * GET CHALLENGE for authentication.
     *
     * @param keyset the keyset on which GET CHALLENGE is to be performed
     * @return the GetChallenge command
     */
    public static Command<byte[]> generalAuthenticateGetChallenge(SymmetricAuthenticationKeyset keyset) {
        return new GetChallenge(keyset);
    }

    /**
     * GET CHALLENGE for pseudo random authentication.
     *
     * @param keyset the keyset on which GET CHALLENGE is to be performed
     * @param counter the counter
     * @param selectionResult the selectionResult must be supplied from previous selection
     * @return the PseudoRandomGetChallenge command
     */
    public static Command<byte[]> generalAuthenticatePseudoRandomGetChallenge(
            SymmetricAuthenticationKeyset keyset,
            short counter,
            SelectionResult selectionResult) {
        // The counter here is a short, while the pseudo random authentication factory takes an
        // int; callers must fit the value to each.
        return new PseudoRandomGetChallenge(keyset, counter, selectionResult);
    }

    /**
     * Mutual authentication.
     *
     * @param keyset the keyset on which MUTUAL AUTHENTICATION is to be performed
     * @param challenge           challenge given by the card
     * @param selectionResult the selectionResult must be supplied from previous selection
     * @param useTestVectors true to use test vectors
     * @return the MutualAuthentication command
     */
    public static Command<SessionCrypto> generalAuthenticateMutualAuthentication(
            SymmetricAuthenticationKeyset keyset,
            byte[] challenge,
            SelectionResult selectionResult,
            boolean useTestVectors) {
        // The challenge is expected to be the bytes returned by the preceding GET CHALLENGE, and
        // the selection result must come from the selection that opened this session.
        return new MutualAuthentication(keyset, challenge, selectionResult, useTestVectors);
    }

    /**
     * Pseudo random mutual authentication.
     *
     * @param keyset the keyset on which MUTUAL AUTHENTICATION is to be performed
     * @param counter  the counter
     * @param selectionResult The selectionResult must be supplied from previous selection
     * @param useTestVectors true to use test vectors
     * @return the PseudoRandomAuthentication command
     */
    public static Command<SessionCrypto> generalAuthenticatePseudoRandomAuthentication(
            SymmetricAuthenticationKeyset keyset,
            int counter,
            SelectionResult selectionResult,
            boolean useTestVectors) {
        // Produces the SessionCrypto used for secure messaging after a successful pseudo random
        // authentication.
        return new PseudoRandomAuthentication(keyset,
                                              counter,
                                              selectionResult,
                                              useTestVectors);
    }

}
