/*
 * Base for keyset objects: the object takes its tag from the key number, starts with empty data at
 * keys priority, and keeps the key number and flags, both of which must be non-null.
 * protectWithKek stores an optional key-encryption key pair, which package code later reads
 * through wrappingKeys; until that call it stays null.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.DataValidator;

public abstract class KeysetObject<T extends KeysetFlags> extends WritableSeosObjectBase {

  protected static final int KEY_SIZE = 16;

  private final KeyNumber keyNumber;
  private final T flags;
  private SymmetricKeyPair kekWrappingKeys;
  private EncryptionAlgorithm encryptionAlgorithm;

  protected KeysetObject(final KeyNumber keyNumber, final T flags) {
    // The null guard lets a missing keyNumber reach the notNull check below instead of failing
    // inside seosTag().
    super(
      keyNumber != null ? keyNumber.seosTag() : null,
      new byte[0],
      false,
      AmrObjectPriority.KEYS_PRIORITY
    );
    DataValidator.notNull(keyNumber, "keyNumber");
    DataValidator.notNull(flags, "flags");
    this.keyNumber = keyNumber;
    this.flags = flags;
  }

  public void protectWithKek(final SymmetricKeyPair kekKeyPair) {
    DataValidator.notNull(kekKeyPair, "kekKeyPair");
    this.kekWrappingKeys = kekKeyPair;
  }

  public KeyNumber getKeyNumber() {
    return keyNumber;
  }

  public T getKeyFlags() {
    return flags;
  }

  SymmetricKeyPair wrappingKeys() {
    return kekWrappingKeys;
  }

}
