/*
 * Status words that card code throws through ISOException, and that the runtime returns as the
 * reply's status.
 */
package javacard.framework;

/**
 * ISO/IEC 7816-4 status words used by the card code.
 */
public interface ISO7816 {
  short SW_WRONG_DATA = 0x6A80;
  short SW_FUNC_NOT_SUPPORTED = 0x6A81;
  short SW_FILE_NOT_FOUND = 0x6A82;
  short SW_FILE_FULL = 0x6A84;
  short SW_INS_NOT_SUPPORTED = 0x6D00;
}
