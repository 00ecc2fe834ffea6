/*
 * Turns a PIN into an encryption and mac key pair for a selected application, with no KEK keys.
 * The constructors take the key number, OID and algorithm pair either directly or from a
 * SelectionResult. The char[] entry point encodes the PIN as UTF-8 and hands it to the byte[] one,
 * which builds the salt, runs PBKDF2 and splits the output.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.Arrays;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Strings;

/**
 * Derives keys from a PIN using PBKDF2 (PKCS #5 v2) with an iteration count of 4096.
 * P = UTF8 PIN/password
 * S = SeosRootOid || 0x00 || EncryptionAlgorithmId || HashAlgorithmId || KeyReference || OID
 * (where '||' means concatenation)
 * The derived data is split into the encryption key followed by the mac key.
 */
public final class SeosPinKeyDeriver {
    private static final int ITERATION_COUNT = 4096;

    private static final byte SEPARATOR = 0;

    private final KeyNumber keyNumber;
    private final byte[] oid;
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final HashAlgorithm hashAlgorithm;

    public SeosPinKeyDeriver(KeyNumber keyNumber,
        Oid oid,
        EncryptionAlgorithm encryptionAlgorithm,
        HashAlgorithm hashAlgorithm) {

        DataValidator.notNull(keyNumber, "keyNumber");
        DataValidator.notNull(oid, "oid");
        DataValidator.notNull(encryptionAlgorithm, "encryptionAlgorithm");
        DataValidator.notNull(hashAlgorithm, "hashAlgorithm");

        this.keyNumber = keyNumber;
        this.oid = oid.seosData();
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
    }

    public SeosPinKeyDeriver(KeyNumber keyNumber, SelectionResult selectionResult) {
        DataValidator.notNull(keyNumber, "keyNumber");
        DataValidator.notNull(selectionResult, "selectionResult");

        this.keyNumber = keyNumber;
        this.oid = selectionResult.selectedAdf().seosData();
        this.encryptionAlgorithm = selectionResult.encryptionAlgorithm();
        this.hashAlgorithm = selectionResult.hashAlgorithm();
    }

    public final KeyDerivationResult deriveFromPin(char[] pin) {
        return deriveFromPin(Strings.toUTF8ByteArray(pin));
    }

    public final KeyDerivationResult deriveFromPin(byte[] pin) {
        DataValidator.notNull(pin, "pin");

        byte[] salt = new FluentOutputStream()
            .write(SeosConstants.getSeosRootOid())
            .write(SEPARATOR)
            .write(encryptionAlgorithm.algorithmId())
            .write(hashAlgorithm.algorithmId())
            .write(keyNumber.keyReference(false))
            .write(oid)
            .toByteArray();

        // The no-argument Bouncy Castle generator uses HMAC-SHA1, so hashAlgorithm affects the
        // keys only through its id byte in the salt.
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
        generator.init(pin, salt, ITERATION_COUNT);

        int keySize = encryptionAlgorithm.keySize();
        // Twice the key size is requested, in bits. For AES_128, keySize 16 gives 16 * 2 * 8 = 256
        // bits, which is 32 bytes of output.
        int keySizeBits = keySize * 2 * 8;

        byte[] rawKeys = ((KeyParameter) generator.generateDerivedMacParameters(keySizeBits)).getKey();
        // Bytes 0 to keySize-1 become the encryption key and bytes keySize to 2*keySize-1 the mac
        // key. For AES_128 that is bytes 0-15 and 16-31.
        byte[] encBytes = Arrays.copyOf(rawKeys, keySize);
        byte[] macBytes = Arrays.copyOfRange(rawKeys, keySize, keySize * 2);

        // The two-argument constructor leaves both KEK keys null, so a result derived from a PIN
        // never carries a KEK pair.
        return new KeyDerivationResult(
            new SymmetricKeyBc(encryptionAlgorithm, encBytes),
            new SymmetricKeyBc(encryptionAlgorithm, macBytes));
    }
}
