/*
 * The private value S is set from a buffer range and copied into a buffer at an offset.
 */
package javacard.security;

/**
 * The private value S of an elliptic curve key.
 */
public interface ECPrivateKey extends Key {

  void setS(byte[] buffer, short offset, short length) throws CryptoException;

  short getS(byte[] buffer, short offset) throws CryptoException;
}
