package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.commands.AuthenticatedKeyExchangeCommands;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import java.util.Arrays;
import java.util.List;

/**
 * Builds APDU commands for AKE protocol and processes responses. The AKE authenticates and
 * authorizes the terminal against the Seos. If successful, the terminal gets required secure data
 * processing keys.
 * 
 * <pre>
 * Example usage:
 *  {@code
 *      final AuthenticatedKeyExchange akeSession = new AuthenticatedKeyExchange(asymmetricKeyset, useDynamicKek);
 *
 *      List<ApduCommand> commands = akeSession.generateAkeChallenge();
 *      List<ApduResult> responses = transmitToCard(commands);
 *      SeosOfflineScript script = akeSession.akeAuthenticatedScript(responses);
 *  }
 * </pre>
 */
public class AuthenticatedKeyExchange {

    private final AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset;
    private final boolean useDynamicKek;

    public AuthenticatedKeyExchange(AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset, boolean useDynamicKek) {
        this.asymmetricAuthenticationKeyset = asymmetricAuthenticationKeyset;
        this.useDynamicKek = useDynamicKek;
    }

    /**
     * @return Commands to be transmitted to Seos
     * @see #akeAuthenticatedScript(List)
     */
    public List<ApduCommand> generateAkeChallenge() {
        // The AKE challenge is a single command built without a selection result.
        return Arrays.asList(createAkeCommand().createCommand(null));
    }

    /**
     * Creates Seos offline script based on Seos responses.
     * 
     * @throws SessionException with details about authentication error
     */
    public SeosOfflineScript akeAuthenticatedScript(List<ApduResult> challengeResult) throws SessionException {
        // Every response must carry NO_ERROR before any data is parsed.
        validateResponse(challengeResult);

        // When the list also holds a Select response, the AKE response is the last element; an
        // empty list fails here with an index error.
        final byte[] challengeData = challengeResult.get(challengeResult.size() - 1).data(); // Ignore possibly extra Select response
        // A fresh command object parses the response, so this class keeps no state between the
        // challenge and the script.
        final SessionCrypto sessionCrypto = createAkeCommand().parseResponse(challengeData);

        // The offline script after AKE always uses AES-128 with SHA-256, with no ADF OID and no
        // diversifier.
        SelectionResult selectionResult = new SelectionResult(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, null, null);

        // Secure messaging is always required for scripts built from an AKE session.
        return new SeosOfflineScript(selectionResult, true, sessionCrypto);
    }

    private Command<SessionCrypto> createAkeCommand() {
        return AuthenticatedKeyExchangeCommands.NoTerminalPrivacy.command(asymmetricAuthenticationKeyset, useDynamicKek);
    }

    private void validateResponse(List<ApduResult> challengeResult) throws SessionException {
        int index = 0;

        // The first response is treated as the Select reply, so a failure at index 0 is reported
        // as the select phase and any later failure as authentication.
        for (ApduResult apduResult : challengeResult) {
            if (apduResult.status() != StatusWord.NO_ERROR) {
                throw new SessionException(index == 0 ? SessionException.Phase.SELECT_SEOS : SessionException.Phase.AUTHENTICATION, "Session establishment failed with status word: " + apduResult.status());
            }

            index++;
        }
    }
}
