/*
 * Base of the card checksums; CRC-32 is the only algorithm constant defined. update takes bytes in
 * parts, and doFinal takes the last part and writes the result to outBuff.
 */
package javacard.security;

/**
 * A checksum algorithm over byte ranges.
 */
public abstract class Checksum {

  public static final byte ALG_ISO3309_CRC32 = 2;

  protected Checksum() {}

  public abstract byte getAlgorithm();

  public abstract void init(byte[] bArray, short bOff, short bLen) throws CryptoException;

  public abstract short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff,
      short outOffset);

  public abstract void update(byte[] inBuff, short inOffset, short inLength);
}
