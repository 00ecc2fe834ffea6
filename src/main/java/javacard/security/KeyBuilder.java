/*
 * Creates the card's keys. AES is the only type accepted, backed by a BouncyCastleKey that holds
 * the type and the length.
 */
package javacard.security;

import app.keys.BouncyCastleKey;

/**
 * Builds the card's keys; they are backed by Bouncy Castle.
 */
public class KeyBuilder {

  public static final byte TYPE_AES = 15;

  private KeyBuilder() {}

  /**
   * An uninitialized key of the given type and length in bits. Only AES keys are built.
   */
  public static Key buildKey(byte keyType, short keyLength, boolean keyEncryption)
      throws CryptoException {
    if (keyType != TYPE_AES) {
      CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
    }
    return new BouncyCastleKey(keyType, keyLength);
  }
}
