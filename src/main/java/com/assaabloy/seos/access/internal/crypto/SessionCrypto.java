/*
 * Contract for one secure-messaging session. It covers encrypting and decrypting payloads,
 * building a secured command's elements, checking a response's MAC and protected status word,
 * computing command and response MACs, wrapping KEK-protected command data and reporting the
 * session keys. resetSessionState returns the session to its starting counter and state.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

public interface SessionCrypto {

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);

    void resetSessionState();

    SecureData createSecureData(ApduCommand command, byte[] dataToSecure, Byte le);

    void verifyResponse(SecureData secureData, StatusWord plainStatusWord);

    byte[] calculateCommandMac(byte[] header, byte[] encryptedData);

    byte[] calculateResponseMac(byte[] dataExcludingMac);

    void protectWithKek(KekProtected commandData);

    void staticKekKeys(SymmetricKeyPair kekWrappingKeys);

    SessionEstablishmentResult keys();
}
