/*
 * Runs one mutual-authentication exchange with the card using symmetric keys. The constructor
 * takes the card's random and creates the host random and host key material once. createCommand
 * encrypts all of these into an authentication template sent under the keyset's key reference.
 * parseResponse checks the card's reply against the same randoms, takes the card's key share and
 * builds the session crypto from both sides' randoms and key shares. Because the host values are
 * fixed per instance, createCommand must run before parseResponse on the same object, and reusing
 * an instance repeats the same host random and key.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.crypto.AuthenticationUtil;
import com.assaabloy.seos.access.internal.crypto.CryptoFactory;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

/**
 * Command for performing mutual authentication
 */
class MutualAuthentication implements Command<SessionCrypto> {
    /**
     * Length of one random in the decrypted response; twice this value is the offset where the
     * card's key material starts.
     */
    private static final int RANDOM_LENGTH = 8;

    private final SelectionResult  selectionResult;
    private final byte[]           randomIcc;
    private final byte[]           randomIfd;
    private final byte[]           keyIfd;
    private final byte             keyReference;
    private final SymmetricKeyPair authenticationKeys;

    MutualAuthentication(
            SymmetricAuthenticationKeyset symmetricAuthenticationKeyset,
            byte[] randomIcc,
            SelectionResult selectionResult,
            boolean useTestVectors) {
        // All three inputs are checked before any key derivation, so a bad call fails with
        // SeosException and no random material is generated.
        if (symmetricAuthenticationKeyset == null) {
            throw new SeosException("Mutual authentication requires an authentication key");
        }

        if ((randomIcc == null) || (randomIcc.length == 0)) {
            throw new SeosException("Random ICC must be initialized");
        }

        if (selectionResult == null) {
            throw new SeosException("Mutual authentication requires a selectionResult");
        }

        // Copied so that later changes to the caller's array cannot alter the randoms used in the
        // command and in response validation.
        this.randomIcc = Arrays.copyOf(randomIcc, randomIcc.length);
        this.selectionResult = selectionResult;
        this.keyReference = symmetricAuthenticationKeyset.keyReference();
        this.authenticationKeys = symmetricAuthenticationKeyset.authenticationKeys(selectionResult);
        // With useTestVectors set, AuthenticationUtil supplies its test values here and on the
        // next line instead of fresh random values.
        this.keyIfd = AuthenticationUtil.generateRandomKeyMaterial(useTestVectors);
        this.randomIfd = AuthenticationUtil.generateRandom(useTestVectors);
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        AuthenticationTemplate data = AuthenticationUtil.constructMutualAuthData(
                authenticationKeys, randomIfd, randomIcc, keyIfd);

        return SeosApduFactory.mutualAuthenticationCommand(keyReference, data.toByteArray());
    }

    @Override
    public SessionCrypto parseResponse(byte[] data) {
        byte[] plainData = AuthenticationUtil.validateAuthResponse(
                data, authenticationKeys, randomIcc, randomIfd);

        // Skips RANDOM_LENGTH * 2 = 16 leading bytes of the validated plaintext and keeps the rest
        // as the card's key share; a 32-byte plaintext gives a 16-byte keyIcc.
        byte[] keyIcc = Arrays.copyOfRange(plainData, RANDOM_LENGTH * 2, plainData.length);
        AuthenticationResult authResult =
                new AuthenticationResult(randomIfd, randomIcc, keyIfd, keyIcc);

        return CryptoFactory.sessionCrypto(selectionResult.encryptionAlgorithm(),
                selectionResult.hashAlgorithm(), authResult);
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return "Mutual Authentication {"
                + "authenticationKeyset=" + HexUtils.toHex(keyReference)
                + '}';
    }

    /**
     * Both getters return copies, so callers cannot change the values used by createCommand and
     * parseResponse.
     */
    byte[] getRandomIfd() {
        return Arrays.copyOf(randomIfd, randomIfd.length);
    }

    byte[] getKeyIfd() {
        return Arrays.copyOf(keyIfd, keyIfd.length);
    }
}
