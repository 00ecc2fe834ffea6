/*
 * The key's bytes move in and out only through buffers the caller supplies, at the given offset.
 */
package javacard.security;

/**
 * An AES key: its bytes are set from and read into a buffer.
 */
public interface AESKey extends Key {

  void setKey(byte[] keyData, short keyOffset) throws CryptoException;

  /**
   * Copies the key bytes to keyData at keyOffset and returns their number.
   */
  byte getKey(byte[] keyData, short keyOffset) throws CryptoException;
}
