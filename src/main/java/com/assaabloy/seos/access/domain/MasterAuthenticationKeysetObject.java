package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SeosMasterKeyDeriver;
import com.assaabloy.seos.access.crypto.SymmetricKey;

import java.util.Arrays;
import java.util.List;

/**
 * A master authentication keyset derives the encryption and MAC keys from a <i>master
 * key</i> once the keyset has been written.
 */
public final class MasterAuthenticationKeysetObject extends
    SymmetricKeysetObject<AuthenticationKeysetFlags> {

  private final byte[] masterKey;
  private KeyDerivationResult keyDerivationResult;

  /**
   * Constructs a master authentication keyset object with given key number, flags and master key
   * data.
   *
   * @param keyNumber the key number
   * @param flags     the flags
   * @param masterKey the master key
   */
  public MasterAuthenticationKeysetObject(final KeyNumber keyNumber,
      final AuthenticationKeysetFlags flags, final byte[] masterKey) {
    super(keyNumber, flags);
    // The caller's array is copied, so later changes to it do not affect derivation.
    this.masterKey = ArrayUtils.copy(masterKey);
  }

  @Override
  public final void writtenTo(final Oid oid, final Diversifier diversifier,
      final EncryptionAlgorithm encryptionAlgorithm, final HashAlgorithm hashAlgorithm,
      final int adfPosition) {
    // Keys exist only after this call; keys() before a write throws NullPointerException because
    // the derivation result is still null.
    super.writtenTo(oid, diversifier, encryptionAlgorithm, hashAlgorithm, adfPosition);
    final SeosMasterKeyDeriver keyDeriver = new SeosMasterKeyDeriver(getKeyNumber(), oid,
        diversifier, encryptionAlgorithm, hashAlgorithm);
    // Derivation depends on key number, OID, diversifier and both algorithms, so writing the same
    // master key elsewhere gives different keys.
    keyDerivationResult = keyDeriver.deriveFromMasterKey(masterKey, false);
  }

  @Override
  protected final List<SymmetricKey> keys(final EncryptionAlgorithm encryptionAlgorithm) {
    // Order is fixed: encryption key first, then MAC key.
    return Arrays.asList(keyDerivationResult.encryptionKey(),
      keyDerivationResult.macKey());
  }

}
