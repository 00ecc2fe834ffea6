/*
 * Computes a 32-bit CRC bit by bit, most significant bit first, in a 4-byte register held in a
 * transient array. init sets the register's start value and update folds data in. doFinal folds in
 * a last block, inverts every bit, writes the 4 result bytes and then zeroes the register, so each
 * new checksum needs init again.
 */
package app.keys;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.Checksum;
import javacard.security.CryptoException;

public class Crc32Checksum extends Checksum {
    // The ISO 3309 CRC-32 polynomial, 0x04C11DB7, high half first
    private final byte[] initValue = { 0x04, (byte) 0xC1, 0x1D, (byte) 0xB7 };
    private byte[] state;
    public final static byte DIGEST_LENGTH = 4;

    public Crc32Checksum() {
        state = JCSystem.makeTransientByteArray(DIGEST_LENGTH, JCSystem.CLEAR_ON_DESELECT);
    }

    @Override
    public byte getAlgorithm() {
        return ALG_ISO3309_CRC32;
    }

    @Override
    public void init(byte[] sBuffer, short sOffset, short sLength)
            throws CryptoException {
        // Only a 4-byte start value is accepted; any other length throws ILLEGAL_VALUE before the
        // register changes.
        if (sLength != DIGEST_LENGTH) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        Util.arrayCopyNonAtomic(sBuffer, sOffset, state, (short) 0, sLength);
    }

    @Override
    public short doFinal(byte[] sBuffer, short sInOffset, short sInLength,
            byte[] ibuff, short sOutOffset) {
        update(sBuffer, sInOffset, sInLength);
        for (short i = 0; i < DIGEST_LENGTH; i++) {
            state[i] = (byte) (state[i] ^ 0xff);
        }
        Util.arrayCopy(state, (short) 0, ibuff, sOutOffset, DIGEST_LENGTH);
        Util.arrayFillNonAtomic(state, (short) 0, DIGEST_LENGTH, (byte) 0x00);
        return DIGEST_LENGTH;
    }

    @Override
    public void update(byte[] inBuff, short inOffset, short inLength) {
        crcUpdate(inBuff, inOffset, inLength);
    }

    /**
     * Updates the CRC state with a block of data.
     */
    private void crcUpdate(byte[] inBuff, short inOffset, short inLength) {

        short crc16 = 0;
        short byth = 0;
        byte btmp = 0;
        // crc16Lo holds state bytes 0-1, the more significant half of the register, and crc16Hi
        // holds bytes 2-3.
        short crc16Lo = Util.getShort(state, (short) 0);
        short crc16Hi = Util.getShort(state, (short) 2);

        short crc16LoInit = Util.getShort(initValue, (short) 0);
        short crc16HiInit = Util.getShort(initValue, (short) 2);

        for (short inPos = inOffset; inPos < (short) (inOffset + inLength); inPos++) {
            byth = 8; // 8 bit each byte

            btmp = inBuff[inPos]; // take 1 byte from message
            // The message byte goes into bits 15..8, and sign-extended bits fall outside the
            // short; each loop pass moves the next message bit up to bit 15.
            crc16 = (short) (btmp << 8);
            while (byth != 0) {

                // The polynomial is applied when the register's top bit differs from the current
                // message bit.
                if (((crc16Lo ^ crc16) & 0x8000) != 0) {
                    int cnt = 0;
                    crc16Lo = shiftLeft(crc16Lo);
                    // Bit 15 of crc16Hi is read before its shift, since it carries into bit 0 of
                    // crc16Lo.
                    if ((crc16Hi & 0x8000) != 0) {
                        cnt = 1;
                    }
                    crc16Hi = shiftLeft(crc16Hi);
                    if (cnt == 1) {
                        // After the shift bit 0 is clear, so the increment sets it without a
                        // carry.
                        crc16Lo++;
                    }

                    crc16Lo ^= crc16LoInit;
                    crc16Hi ^= crc16HiInit;
                } else {
                    int cnt = 0;

                    crc16Lo = shiftLeft(crc16Lo);
                    if ((crc16Hi & 0x8000) != 0) {
                        cnt = 1;
                    }
                    crc16Hi = shiftLeft(crc16Hi);
                    if (cnt == 1) {
                        crc16Lo++;
                    }
                }
                crc16 = (short) (crc16 << 1);
                byth--;
            }
        }
        Util.setShort(state, (short) 2, crc16Hi);
        Util.setShort(state, (short) 0, crc16Lo);
    }

    public short shiftLeft(short s) {
        return (short) (s << 1);
    }

}
