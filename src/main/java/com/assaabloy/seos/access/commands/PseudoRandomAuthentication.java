/*
 * Runs mutual authentication where the card's random and key share are computed locally from the
 * authentication keys and a counter, rather than received from the card. The constructor creates
 * the host random and key material and derives the card values. initIfdRandomsFromApduCommand can
 * then replace the host values with those recovered from an already built command. createCommand
 * and parseResponse use whatever host values are current, so that call must come before them.
 * parseResponse builds session crypto from the host and card values.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.crypto.AuthenticationUtil;
import com.assaabloy.seos.access.internal.crypto.CryptoFactory;
import com.assaabloy.seos.access.internal.crypto.CryptoUtils;
import com.assaabloy.seos.access.internal.crypto.PseudoRandomCalculator;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import java.util.Arrays;

public class PseudoRandomAuthentication implements Command<SessionCrypto> {
    private final SymmetricAuthenticationKeyset symmetricAuthenticationKeyset;
    /**
     * Stored as a short because it is passed both to the card-random calculation and to response
     * validation.
     */
    private final short                         counter;
    private final SelectionResult               selectionResult;
    private final SymmetricKeyPair              authenticationKeys;
    /**
     * keyIfd and randomIfd are not final because initIfdRandomsFromApduCommand may overwrite them;
     * keyIcc and randomIcc are set only in the constructor.
     */
    private byte[]                              keyIfd;
    private byte[]                              keyIcc;
    private byte[]                              randomIfd;
    private byte[]                              randomIcc;

    PseudoRandomAuthentication(SymmetricAuthenticationKeyset authKeyset,
            int counter,
            SelectionResult selectionResult,
            boolean useTestVectors) {
        // Accepts only -32768..32767; 40000, for example, is rejected rather than silently wrapped
        // by the cast below.
        if ((counter > Short.MAX_VALUE || counter < Short.MIN_VALUE)) {
            throw new IllegalArgumentException("Counter must be a short value");
        }

        this.symmetricAuthenticationKeyset = authKeyset;
        // For in-range values the mask and cast give back the same number: -1 & 0xffff is 65535,
        // which casts back to (short) -1.
        this.counter = (short) (counter & 0xffff);
        this.selectionResult = selectionResult;

        this.authenticationKeys = authKeyset.authenticationKeys(selectionResult);
        this.keyIfd = AuthenticationUtil.generateRandomKeyMaterial(useTestVectors);
        this.randomIfd = AuthenticationUtil.generateRandom(useTestVectors);

        // prepare parameters for pseudo-random authentication
        PseudoRandomCalculator.CardRandom cardRandom = PseudoRandomCalculator.calculateCardRandom(
                authenticationKeys, this.counter);
        // The card values depend only on authenticationKeys and counter, so this requires the same
        // keyset, selection and counter that the card uses.
        keyIcc = cardRandom.keyIcc();
        randomIcc = cardRandom.randomIcc();
    }

    /**
     * Recovers the host random and key share by decrypting the response-tag content of an existing
     * mutual-authentication command with the authentication encryption key.
     */
    public void initIfdRandomsFromApduCommand(ApduCommand apduCommand) {
        byte[] content = AuthenticationTemplate.parse(apduCommand.getData())
                .getContent(AuthenticationTemplate.RESPONSE_TAG);
        // Drops the trailing Seos MAC so that only the ciphertext is decrypted.
        content = Arrays.copyOf(content, content.length - CryptoUtils.SEOS_MAC_SIZE);
        // The command's content is decrypted with an all-zero IV of one cipher block.
        byte[] iv = new byte[authenticationKeys.encryptionAlgorithm().blockSize()];
        byte[] plain = authenticationKeys.encryptionKey().decrypt(content, iv, false);
        // randomIfd is plaintext bytes 0 to RANDOM_LENGTH-1 and keyIfd is bytes 16..31; a 32-byte
        // plaintext yields a 16-byte keyIfd.
        this.randomIfd = Arrays.copyOfRange(plain, 0, AuthenticationUtil.RANDOM_LENGTH);
        this.keyIfd = Arrays.copyOfRange(plain, 16, 32);
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        AuthenticationTemplate data = AuthenticationUtil.constructMutualAuthData(
                authenticationKeys, randomIfd, randomIcc, keyIfd);

        return SeosApduFactory.mutualAuthenticationCommand(
                symmetricAuthenticationKeyset.keyReference(), data.toByteArray());
    }

    @Override
    public SessionCrypto parseResponse(final byte[] data) {
        // A null response skips validation, and the session crypto is still built from the current
        // values.
        if (data != null) {
            AuthenticationUtil.validateAuthResponse(
                    data, authenticationKeys, counter, randomIfd);
        }

        // Both key shares and both randoms feed the session crypto, using the algorithms from the
        // selection given to the constructor.
        AuthenticationResult authResult = new AuthenticationResult(
                randomIfd, randomIcc, keyIfd, keyIcc);

        return CryptoFactory.sessionCrypto(selectionResult.encryptionAlgorithm(),
                selectionResult.hashAlgorithm(), authResult);

    }

    byte[] getKeyIcc() {
        return ArrayUtils.copy(keyIcc);
    }

    byte[] getRandomIcc() {
        return ArrayUtils.copy(randomIcc);
    }
}
