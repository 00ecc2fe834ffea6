package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.TerminalAkeParameters;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;

public class MutualAuthenticationFactory {

    /**
     * The flag chooses the implementation. The symmetric path uses selectionResult and
     * useTestVectors and ignores the privacy and dynamic-KEK flags, while the asymmetric path does
     * the reverse.
     */
    public static MutualAuthenticationTemplate createTemplate(
            boolean isUseSymmetricAuthentication,
            Session session,
            SymmetricKeyPair kekKeyPair,
            AuthenticationKeyset authenticationKeyset,
            SelectionResult selectionResult,
            boolean useTestVectors,
            boolean terminalPrivacyDisabled,
            boolean isUseDynamicKek)
    {
        // The symmetric implementation later casts authenticationKeyset to
        // SymmetricAuthenticationKeyset, so a keyset of any other type fails with
        // ClassCastException when the command is created.
        if (isUseSymmetricAuthentication) {
            return new SymmetricAuthentication(
                    session,
                    kekKeyPair,
                    authenticationKeyset,
                    selectionResult,
                    useTestVectors);
        } else {
            return new AsymmetricAuthentication(
                    session,
                    kekKeyPair,
                    authenticationKeyset,
                    terminalPrivacyDisabled,
                    isUseDynamicKek);
        }
    }

    /**
     * This is asymmetric authentication, specific to Terminal implementation.
     * An extra {@link Session} instance represents the remote card.
     * 
     * @param session local {@code Session}
     * @param kekKeyPair used keys
     * @param remoteSession remote {@code Session}
     * @param parameters {@code TerminalAkeParameters}
     * @return {@code MutualAuthenticationTemplate}
     */
    public static MutualAuthenticationTemplate createTerminalAuthentication(
            Session session,
            SymmetricKeyPair kekKeyPair,
            Session remoteSession,
            TerminalAkeParameters parameters)
    {
        // The remote-session chain sizes are checked in the constructor, so a mismatch throws here
        // and not later in authenticate().
        return new TerminalAsymmetricAuthentication(session, kekKeyPair, remoteSession, parameters);
    }

}
