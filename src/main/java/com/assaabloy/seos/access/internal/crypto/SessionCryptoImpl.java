/*
 * Secures commands and checks responses for one session, using keys derived from an authentication
 * result. createSessionEncryptionService hashes counter-prefixed seeds into the encryption and MAC
 * keys and builds the initial send sequence counter from both random values. createSecureData
 * encrypts a payload and MACs the header and element bytes, while verifyResponse recomputes a
 * response MAC and compares the protected status word. Both MAC methods advance the shared counter
 * according to the current state, so MACs must be computed in the order messages are exchanged.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SessionCryptoImpl extends SeosCryptoBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionCryptoImpl.class);

    private static final int BYTES_IN_LONG = 8;
    private static final int SESSION_KEY_LENGTH = 16;

    /**
     * Seed prefix placed before the one-byte round counter, so each round's seed starts with a
     * four-byte big-endian counter 00000001, 00000002 and so on.
     */
    private static final byte[] THREE_BYTES_ZERO = HexUtils.toBytes("000000");

    /**
     * ISO 7816-4 padding: a 0x80 byte followed by zero bytes.
     */
    private final BlockCipherPadding paddingAlgorithm = new ISO7816d4Padding();
    private final EncryptionAlgorithm encryptionAlgorithm;
    /**
     * Optional key pair for KEK protection; while it is null, protectWithKek leaves the command
     * data untouched.
     */
    private SymmetricKeyPair kekWrappingKeys;

    /**
     * Records which kind of MAC was computed last, and that decides how far the counter moves
     * next.
     */
    enum State {
        INITIALIZED,
        COMMAND,
        RESPONSE
    }

    /**
     * The starting counter is kept so resetSessionState can restore it and keys can report it.
     */
    private byte[] initialSendSequenceCounter;
    private byte[] sendSequenceCounter;
    private State state = State.INITIALIZED;

    private SessionCryptoImpl(EncryptionAlgorithm encryptionAlgorithm, SymmetricKey encryptionKey,
            SymmetricKey macKey, byte[] initialSendSequenceCounter) {
        this(encryptionAlgorithm, encryptionKey, macKey, null, null, initialSendSequenceCounter);
    }

    SessionCryptoImpl(EncryptionAlgorithm encryptionAlgorithm, SymmetricKey encryptionDecryptionKey,
            SymmetricKey macKey, SymmetricKey kekEnc, SymmetricKey kekMac, byte[] initialSendSequenceCounter) {
        // The initialization vector is a freshly allocated array of one block, so it is all zeros,
        // and padding is always enabled.
        super(encryptionDecryptionKey, macKey, true, new byte[encryptionAlgorithm.blockSize()]);
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.initialSendSequenceCounter = ArrayUtils.copy(initialSendSequenceCounter);
        this.sendSequenceCounter = ArrayUtils.copy(initialSendSequenceCounter);
        // The KEK pair is set only when both keys are given; a single key on its own is ignored.
        if (kekEnc != null && kekMac != null) {
            this.kekWrappingKeys = new SymmetricKeyPair(kekEnc, kekMac);
        }
    }

    @Override
    public final SecureData createSecureData(ApduCommand command, byte[] dataToSecure, Byte le) {
        SecureDataTag crypto = SecureDataTag.createTag(SecureData.Tags.CRYPTOGRAM, encrypt(dataToSecure));
        // The Le element carries no value bytes.
        SecureDataTag leTag = SecureDataTag.createTag(SecureData.Tags.LENGTH_EXPECTED);

        // The MAC covers the cryptogram element followed by the Le element, in the same order they
        // appear in the returned SecureData.
        byte[] bytes = new FluentOutputStream()
            .write(crypto.toByteArray())
            .write(leTag.toByteArray())
            .toByteArray();

        // Computing the command MAC advances the counter, so calling createSecureData twice for
        // the same input gives two different MACs.
        SecureDataTag mac = new SecureDataTag(SecureData.Tags.MAC, calculateCommandMac(command.getHeader(), bytes));

        return new SecureData(crypto, leTag, mac);
    }


    @Override
    public final void verifyResponse(SecureData secureData, StatusWord plainStatusWord) {
        // Recomputing the response MAC also advances the counter. CryptoUtils.validateMac compares
        // the recomputed value with the received one.
        byte[] actualMac = secureData.getDataTag(SecureData.Tags.MAC).getData();
        CryptoUtils.validateMac(calculateResponseMac(secureData.toByteArrayExcludeMac()), actualMac);

        SecureDataTag swTag = secureData.getDataTag(SecureData.Tags.STATUS_WORD);
        StatusWord secureStatusWord = swTag != null ? StatusWord.parse(swTag.getData()) : null;

        // A missing status word element counts as a mismatch, as does one that differs from the
        // plain status word; both throw SeosException.
        if (secureStatusWord == null || !secureStatusWord.equals(plainStatusWord)) {
            throw new SeosException("Secured status word does not match plain SW, secured: " +
                    (secureStatusWord != null ? secureStatusWord.toHexString() : "null") +
                    ", plain: " +
                    plainStatusWord.toHexString());
        }
    }

    @Override
    public final void resetSessionState() {
        // Restores the counter from the kept starting value and the state to INITIALIZED, so the
        // next command MAC uses start plus 1 again.
        this.sendSequenceCounter = ArrayUtils.copy(initialSendSequenceCounter);
        this.state = State.INITIALIZED;
    }

    @Override
    public final SessionEstablishmentResult keys() {
        // The KEK keys are reported as null when no pair has been set.
        SymmetricKey kekWrappingKeyEncryptionKey = kekWrappingKeys != null ? kekWrappingKeys.encryptionKey() : null;
        SymmetricKey kekWrappingKeyMacKey = kekWrappingKeys != null ? kekWrappingKeys.macKey() : null;
        return new SessionEstablishmentResult(encryptionAlgorithm,
                new KeyDerivationResult(
                        encryptionKey(), macKey(),
                        kekWrappingKeyEncryptionKey, kekWrappingKeyMacKey
                ),
                initialSendSequenceCounter);
    }

    @Override
    public final void staticKekKeys(SymmetricKeyPair kekWrappingKeys) {
        // A null argument is ignored and any earlier pair stays in place.
        if (kekWrappingKeys != null) {
            this.kekWrappingKeys = kekWrappingKeys;
        }
    }

    @Override
    public final void protectWithKek(KekProtected commandData) {
        if (supportsKek()) {
            commandData.protect(kekWrappingKeys);
        }
    }

    private boolean supportsKek() {
        return kekWrappingKeys != null;
    }

    @Override
    public final byte[] calculateCommandMac(byte[] header, byte[] cryptoBytes) {
        // The counter is advanced before it is used, so the first command MAC after initialization
        // uses start plus 1.
        int sendSequenceCounterIncrement = calculateCounterIncrement(State.COMMAND);
        incrementSendSequenceCounter(sendSequenceCounterIncrement);
        state = State.COMMAND;

        // The MAC input is the counter, then the padded header, then the padded element bytes,
        // with each part padded on its own.
        FluentOutputStream output = new FluentOutputStream()
                .write(sendSequenceCounter)
                .write(applyPadding(header))
                .write(applyPadding(cryptoBytes));

        // The CMAC is shortened to the length CryptoUtils.trimMacToSeosSize defines.
        return CryptoUtils.trimMacToSeosSize(calculateMac(output.toByteArray()));
    }

    @Override
    public final byte[] calculateResponseMac(byte[] dataExcludingMac) {
        int sendSequenceCounterIncrement = calculateCounterIncrement(State.RESPONSE);
        incrementSendSequenceCounter(sendSequenceCounterIncrement);
        state = State.RESPONSE;

        // The response MAC input is the counter followed by the padded element bytes with the MAC
        // element left out.
        FluentOutputStream output = new FluentOutputStream()
                .write(sendSequenceCounter)
                .write(applyPadding(dataExcludingMac));

        return CryptoUtils.trimMacToSeosSize(calculateMac(output.toByteArray()));
    }

    private byte[] applyPadding(byte[] data) {
        ByteArrayOutputStream paddedData = new ByteArrayOutputStream();
        paddedData.write(data, 0, data.length);

        int blockSize = encryptionAlgorithm.blockSize();

        // At least one padding byte is always added. With block size 16, 5 bytes of data get 11
        // more, while 16 bytes or an empty array get a full 16-byte block.
        byte[] addition = new byte[data.length % blockSize == 0 ? blockSize : blockSize - data.length % blockSize];
        // Fills the whole addition array: 0x80 at index 0 and zeros after it.
        paddingAlgorithm.addPadding(addition, 0);
        paddedData.write(addition, 0, addition.length);

        return paddedData.toByteArray();
    }

    /**
     * Commands use odd offsets from the starting counter C and responses use even ones. From
     * INITIALIZED a command moves +1 and a response +2, a repeated kind moves +2, and alternating
     * kinds move +1. For example, command, response, command uses C+1, C+2, C+3, and two commands
     * in a row use C+1, C+3.
     */
    final int calculateCounterIncrement(State targetState) {
        if (targetState == State.INITIALIZED) {
            throw new IllegalArgumentException("Can't go to " + State.INITIALIZED + " state");
        }
        if (state == State.INITIALIZED) {
            return targetState == State.RESPONSE ? 2 : 1;
        }
        if (state == targetState) {
            return 2;
        }
        return 1;
    }

    final void incrementSendSequenceCounter(int n) {
        // Only the last 8 bytes are read as a big-endian long and increased; any bytes before them
        // are left untouched. The counter must therefore be at least 8 bytes long.
        int lastLongStartPosition = sendSequenceCounter.length - BYTES_IN_LONG;
        long lastLong = bytesToLong(
                Arrays.copyOfRange(
                    sendSequenceCounter,
                    lastLongStartPosition,
                    lastLongStartPosition + BYTES_IN_LONG));

        // Long addition wraps on overflow and nothing carries into the leading bytes. For example,
        // trailing bytes ...00FF plus 1 become ...0100.
        lastLong += n;
        byte[] incremented = longToBytes(lastLong);

        System.arraycopy(incremented, 0, sendSequenceCounter, lastLongStartPosition, incremented.length);
    }

    static KeyDerivationResult calculateSessionKeyData(final EncryptionAlgorithm encryptionAlgorithm,
                                                       final HashAlgorithm hashAlgorithm, final AuthenticationResult authResult) {
        byte sessionKeyCount = 1;
        FluentOutputStream sessionKeyMaterial = new FluentOutputStream();
        // Hashes one round after another until there are at least twice keySize bytes of material.
        // With keySize 16, SHA-256 needs one 32-byte round, while SHA-1 needs two 20-byte rounds
        // for 40 bytes.
        while (sessionKeyMaterial.size() < encryptionAlgorithm.keySize() * 2) {
            // Each seed is 00 00 00 and the round counter, then the first keySize/2 bytes of
            // keyIfd and of keyIcc (zero-filled if shorter), the algorithm ID twice, then
            // randomIcc and randomIfd.
            byte[] sessionKeySeed = new FluentOutputStream()
                .write(THREE_BYTES_ZERO)
                .write(sessionKeyCount++)
                .write(Arrays.copyOf(authResult.keyIfd(), encryptionAlgorithm.keySize() / 2))
                .write(Arrays.copyOf(authResult.keyIcc(), encryptionAlgorithm.keySize() / 2))
                .write(encryptionAlgorithm.algorithmId())
                .write(encryptionAlgorithm.algorithmId())
                .write(authResult.randomIcc())
                .write(authResult.randomIfd())
                .toByteArray();

            // A fresh digest is created for each round, so rounds differ only by their counter
            // byte.
            Digest digest = createDigest(hashAlgorithm);
            digest.update(sessionKeySeed, 0, sessionKeySeed.length);
            byte[] sessionKey = new byte[digest.getDigestSize()];
            digest.doFinal(sessionKey, 0);
            sessionKeyMaterial.write(sessionKey);
        }

        byte[] sessionKeyBytes = sessionKeyMaterial.toByteArray();
        // The first 16 bytes become the encryption key and the next 16 the MAC key, whatever
        // keySize is. Extra material from the last round is dropped.
        byte[] encryptionKey = Arrays.copyOfRange(sessionKeyBytes, 0, SESSION_KEY_LENGTH);
        byte[] macKey = Arrays.copyOfRange(sessionKeyBytes, SESSION_KEY_LENGTH, 2 * SESSION_KEY_LENGTH);

        // No KEK keys are derived here, only the two session keys.
        return new KeyDerivationResult(
                new SymmetricKeyBc(encryptionAlgorithm, encryptionKey),
                new SymmetricKeyBc(encryptionAlgorithm, macKey));
    }

    static SessionCryptoImpl createSessionEncryptionService(EncryptionAlgorithm encryptionAlgorithm,
                                                            HashAlgorithm hashAlgorithm, AuthenticationResult authenticationResult) {
        KeyDerivationResult sessionKeys = calculateSessionKeyData(encryptionAlgorithm, hashAlgorithm, authenticationResult);
        byte[] initSendSeqCount = calculateInitialSendSequenceCounter(authenticationResult.randomIfd(), authenticationResult.randomIcc(), encryptionAlgorithm.blockSize());

        return new SessionCryptoImpl(encryptionAlgorithm,
                sessionKeys.encryptionKey(), sessionKeys.macKey(), initSendSeqCount);
    }

    /**
     * The counter is the first blockSize/2 bytes of rndIcc followed by the first blockSize/2 bytes
     * of rndIfd, zero-filled if either is shorter. With a 16-byte block that gives 8 plus 8 bytes.
     */
    static byte[] calculateInitialSendSequenceCounter(byte[] rndIfd, byte[] rndIcc, int blockSize) {
        return new FluentOutputStream()
                .write(Arrays.copyOf(rndIcc, blockSize/2))
                .write(Arrays.copyOf(rndIfd, blockSize/2))
                .toByteArray();
    }

    /**
     * Only SHA_1 and SHA_256 are supported; any other value throws SeosException.
     */
    static Digest createDigest(final HashAlgorithm hashAlgorithm) {
        switch (hashAlgorithm) {
            case SHA_1:
                return new SHA1Digest();
            case SHA_256:
                return new SHA256Digest();
            default:
                throw new SeosException("Hash algorithm not supported: " + hashAlgorithm);
        }
    }

    /**
     * Reads the first 8 bytes as a big-endian long.
     */
    static long bytesToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }

    /**
     * Writes the value as 8 big-endian bytes, the inverse of bytesToLong.
     */
    static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    final byte[] getSendSequenceCounter() {
        return ArrayUtils.copy(sendSequenceCounter);
    }

    /**
     * Replacing the counter or the state changes the offset and base value the next command or
     * response MAC will use.
     */
    final void setSendSequenceCounter(byte[] sendSequenceCounter) {
        this.sendSequenceCounter = ArrayUtils.copy(sendSequenceCounter);
    }

    final State getState() {
        return state;
    }

    final void setState(State state) {
        this.state = state;
    }
}
