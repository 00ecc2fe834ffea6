/*
 * The common queries and the clear call of every card key type.
 */
package javacard.security;

/**
 * A cryptographic key of a given type and size in bits.
 */
public interface Key {

  boolean isInitialized();

  short getSize();

  byte getType();

  void clearKey();
}
