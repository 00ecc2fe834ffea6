/*
 * Declares the card's cipher interface with its algorithm and mode constants, and hands every
 * instance to BouncyCastleCipher. A caller gets an instance and calls init with a key and mode,
 * optionally with extra bytes from a buffer. It then calls update for the middle parts and doFinal
 * for the last.
 */
package javacardx.crypto;

import app.keys.BouncyCastleCipher;

import javacard.security.CryptoException;
import javacard.security.Key;

/**
 * A block cipher of the card: DES or AES, in CBC or ECB mode, with or without padding.
 */
public abstract class Cipher {

  public static final byte ALG_DES_CBC_NOPAD = 1;
  public static final byte ALG_DES_CBC_ISO9797_M1 = 2;
  public static final byte ALG_DES_CBC_ISO9797_M2 = 3;
  public static final byte ALG_DES_CBC_PKCS5 = 4;
  public static final byte ALG_DES_ECB_NOPAD = 5;
  public static final byte ALG_DES_ECB_ISO9797_M1 = 6;
  public static final byte ALG_DES_ECB_ISO9797_M2 = 7;
  public static final byte ALG_DES_ECB_PKCS5 = 8;
  public static final byte ALG_AES_BLOCK_128_CBC_NOPAD = 13;
  public static final byte ALG_AES_BLOCK_128_ECB_NOPAD = 14;

  public static final byte MODE_DECRYPT = 1;
  public static final byte MODE_ENCRYPT = 2;

  protected Cipher() {}

  /**
   * A cipher of the given algorithm; it is checked when the cipher is initialized.
   */
  public static Cipher getInstance(byte algorithm, boolean externalAccess) throws CryptoException {
    // externalAccess plays no part in the instance returned.
    return new BouncyCastleCipher(algorithm);
  }

  public abstract void init(Key theKey, byte theMode) throws CryptoException;

  public abstract void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen)
      throws CryptoException;

  public abstract byte getAlgorithm();

  public abstract short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff,
      short outOffset) throws CryptoException;

  public abstract short update(byte[] inBuff, short inOffset, short inLength, byte[] outBuff,
      short outOffset) throws CryptoException;
}
