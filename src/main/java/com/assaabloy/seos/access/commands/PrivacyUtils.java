/*
 * Turns the card's reply to a select-with-privacy command into a SelectionResult. It reads the
 * encryption and hash algorithm ids from the algorithm info tag. If the reply holds a cryptogram,
 * the MAC is checked and the cryptogram is decrypted with the privacy keys for that algorithm;
 * otherwise the bytes after the algorithm info are used as they are. The plaintext must then hold
 * an Oid followed by a Diversifier. Both the ADF and the GDF select-with-privacy commands share
 * this parsing.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.internal.crypto.CryptoUtils;
import com.assaabloy.seos.access.internal.crypto.SecureData;
import com.assaabloy.seos.access.internal.crypto.SecureDataTag;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PrivacyUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrivacyUtils.class);

    private PrivacyUtils() {
    }

    static SelectionResult parseSelectResponse(PrivacyKeyset privacyKeyset,
            byte[] data) {
        SecureData responseData = SecureData.parseFromBytes(data);

        SecureDataTag algorithmInfo = responseData.getDataTag(SecureData.Tags.ALGORITHM_INFO);
        final EncryptionAlgorithm encryptionAlgorithm;
        final HashAlgorithm hashAlgorithm;
        try {
            // Byte 0 of the algorithm info is the encryption algorithm id and byte 1 the hash
            // algorithm id; an unknown id is rethrown as SeosException.
            encryptionAlgorithm = EncryptionAlgorithm.fromId(algorithmInfo.getData()[0]);
            hashAlgorithm = HashAlgorithm.fromId(algorithmInfo.getData()[1]);
        } catch (IllegalArgumentException e) {
            throw new SeosException("Encryption or hash algorithm not supported: " + e.getMessage(),
                    e);
        }

        final byte[] plainData;
        SecureDataTag cryptogram = responseData.getDataTag(SecureData.Tags.CRYPTOGRAM);
        if (cryptogram != null) {
            plainData = decryptAndVerifySecureData(
                    privacyKeyset, responseData, encryptionAlgorithm, cryptogram);
        } else {
            // Unencrypted reply: everything in data after the first algorithmInfo.length() bytes
            // is taken as the plaintext payload.
            plainData = Arrays.copyOfRange(data, algorithmInfo.length(), data.length);
        }

        // An empty payload would leave nothing for the Oid and Diversifier reads below, so it is
        // rejected here with a clear message.
        if (plainData.length == 0) {
            throw new SeosException("Selection failed, no data in response");
        }

        try {
            SeosInputStream inputStream = new SeosInputStream(plainData);
            // Order matters: the payload must start with the Oid object and have the Diversifier
            // right after it; a wrong object type fails the cast.
            Oid oid = (Oid) inputStream.readObject();
            Diversifier diversifier = (Diversifier) inputStream.readObject();
            return new SelectionResult(encryptionAlgorithm, hashAlgorithm, oid, diversifier);
        } catch (IOException e) {
            throw new SeosException("Failed to read selection response", e);
        }
    }

    private static byte[] decryptAndVerifySecureData(PrivacyKeyset privacyKeyset,
            SecureData responseData, EncryptionAlgorithm encryptionAlgorithm,
            SecureDataTag cryptogram) {
        byte[] data = cryptogram.getData();
        // The cryptogram carries its IV in front, one cipher block long; with a 16-byte block and
        // a 48-byte cryptogram, the IV is bytes 0..15 and the ciphertext bytes 16..47.
        byte[] iv = Arrays.copyOf(data, encryptionAlgorithm.blockSize());
        byte[] encryptedResponse = Arrays.copyOfRange(data, iv.length, data.length);

        SymmetricKeyPair privacy = privacyKeyset.privacyKeys(encryptionAlgorithm);
        // A CMAC over the whole reply without its MAC tag is computed with the privacy MAC key and
        // trimmed to the Seos MAC size, then compared with the MAC tag's data before anything is
        // decrypted.
        byte[] mac = CryptoUtils.trimMacToSeosSize(privacy.macKey().cmac(
                responseData.toByteArrayExcludeMac()));
        if (mac != null) {
            CryptoUtils.validateMac(mac, responseData.getDataTag(SecureData.Tags.MAC).getData());
        }

        // Decrypts with the privacy encryption key and the IV split off above; the result is the
        // Oid and Diversifier payload.
        return privacy.encryptionKey().decrypt(encryptedResponse, iv, false);
    }
}
