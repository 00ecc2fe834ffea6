/*
 * Models a short-form command APDU: a four-byte header (CLA, INS, P1, P2), optional data
 * introduced by a one-byte Lc, and an optional one-byte Le. Commands are built directly or read
 * back by parse and parseHexString. toBytes serializes them and also backs toHexString, toString
 * and equals. The CLA bits read by isChained and usesSecureMessaging are the same bits that
 * copyWithoutData sets, so a copy reports the flags it was given.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.BitOperation;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

/**
 * Represents a Command APDU followed by a Lc and Data, when applicable
 * Does not support extended length APDU commands
 *
 */
public final class ApduCommand {

    /**
     * Upper bound checked in toBytes; longer data makes serialization throw because Lc is a single
     * byte.
     */
    public static final int APDU_DATA_MAX_LENGTH = 0xff;
    /**
     * Index where data starts in serialized form: four header bytes plus the Lc byte.
     */
    public static final int DATA_OFFSET = 5;

    private static final int APDU_HEADER_LENGTH = 4;

    private static final int HEADER_CLASS_POSITION = 0;
    private static final int HEADER_INSTRUCTION_POSITION = 1;
    private static final int HEADER_PARAM_ONE_POSITION = 2;
    private static final int HEADER_PARAM_TWO_POSITION = 3;
    private static final int HEADER_COMMAND_LENGTH_POSITION = 4;
    private static final int HASHCODE_CONSTANT = 31;
    private static final int UNSIGNED_BYTE_MAX_VALUE = 0xff;

    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private byte[] data;
    /**
     * Null means no Le byte is written or was parsed; any non-null value, including zero, adds one
     * trailing byte.
     */
    private Byte lengthExpected = null;

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data, Byte lengthExpected) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.lengthExpected = lengthExpected;
        this.data = ArrayUtils.copy(data);
    }

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, Byte lengthExpected) {
        this(cla, ins, p1, p2, new byte[0], lengthExpected);
    }

    public final void setData(byte[] data) {
        this.data = ArrayUtils.copy(data);
    }

    public final byte[] getHeader() {
        return new FluentOutputStream().write(cla).write(ins).write(p1).write(p2).toByteArray();
    }

    public final byte getCla() {
        return cla;
    }

    public final byte getIns() {
        return ins;
    }

    public final byte getP1() {
        return p1;
    }

    public final byte getP2() {
        return p2;
    }

    public final byte[] toBytes() {
        return toBytes(true);
    }

    public final byte[] toBytesIgnoreLe() {
        return toBytes(false);
    }

    public final String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    public final byte[] getData() {
        return ArrayUtils.copy(data);
    }

    public final boolean isSelectAid() {
        return ins == SeosApduFactory.INS_SELECT_AID;
    }

    public final Byte getLe() {
        return lengthExpected;
    }

    /**
     * Reads CLA bit 4 as BitOperation numbers bits, the same bit copyWithoutData sets for
     * chaining.
     */
    public final boolean isChained() {
        return BitOperation.isBitSet(cla, 4);
    }

    /**
     * True only when CLA bits 2 and 3 are both set, which is what copyWithoutData writes when
     * secure messaging is requested.
     */
    public final boolean usesSecureMessaging() {
        return BitOperation.isBitSet(cla, 2) && BitOperation.isBitSet(cla, 3);
    }

    public static ApduCommand parseHexString(String apduString) {
        return parse(HexUtils.toBytes(apduString));
    }

    /**
     * Accepts header only, header plus Le, header plus Lc and data, or header plus Lc, data and
     * Le. After header, Lc and data, 0 or 1 byte may remain; otherwise a SeosException is thrown.
     * Example: 00 A4 04 00 02 AA BB 00 is eight bytes with Lc 2, so 8-4-2-1 = 1 remains, data is
     * AA BB and Le is 00.
     */
    public static ApduCommand parse(byte[] bytes) {

        // With five bytes or fewer, byte 4 is read as Le rather than Lc, so dataLength is 0; the
        // 0xff mask turns a signed (byte) 0x80 into 128.
        int dataLength = (bytes.length <= DATA_OFFSET) ? 0 : (bytes[HEADER_COMMAND_LENGTH_POSITION] & 0xff); // parse signed bytes to unsigned
        int lengthSanityCheck= bytes.length - APDU_HEADER_LENGTH - dataLength - (dataLength > 0 ? 1 : 0);
        if ((lengthSanityCheck >= 0 ) && lengthSanityCheck <= 1) {
            byte[] data = new byte[dataLength];
            if (dataLength > 0) {
                System.arraycopy(bytes, DATA_OFFSET, data, 0, dataLength);
            }
            Byte lengthExpected = null;
            // Le exists for exactly five bytes, or when two bytes beyond header and data remain
            // (Lc and Le). A six-byte input with Lc 1 gives 6 != 1+4+2, so Le stays null.
            if (bytes.length == DATA_OFFSET || bytes.length == data.length + APDU_HEADER_LENGTH + 2) {
                lengthExpected = bytes[bytes.length - 1];
            }
            return new ApduCommand(bytes[0], bytes[1], bytes[2], bytes[3], data, lengthExpected);
        }
        throw new SeosException("Invalid APDU command data length: " + HexUtils.toHex(bytes));
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        // Compares the full serialized form, so commands that differ only in Le are unequal.
        if (!(other instanceof ApduCommand) || !toHexString().equals((((ApduCommand) other).toHexString()))) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = cla;
        result = HASHCODE_CONSTANT * result + ins;
        result = HASHCODE_CONSTANT * result + p1;
        result = HASHCODE_CONSTANT * result + p2;
        result = HASHCODE_CONSTANT * result + (data != null ? Arrays.hashCode(data) : 0);
        result = HASHCODE_CONSTANT * result + (lengthExpected != null ? lengthExpected.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return toHexString();
    }

    /**
     * Builds a header-only copy that drops the data and keeps INS, P1 and P2. useSecureMessaging
     * sets or clears CLA bits 2 and 3 together, and chaining sets or clears bit 4. With secure
     * messaging Le becomes 0; otherwise the original Le, possibly null, is kept.
     */
    public final ApduCommand copyWithoutData(boolean useSecureMessaging, boolean chaining) {
        int updatedCla = BitOperation.setBit(cla, 2, useSecureMessaging);
        updatedCla = BitOperation.setBit(updatedCla, 3, useSecureMessaging);
        updatedCla = BitOperation.setBit(updatedCla, 4, chaining);
        return new ApduCommand(BitOperation.asByte(updatedCla), ins, p1, p2, (useSecureMessaging ? Byte.valueOf((byte) 0) : lengthExpected));
    }

    /**
     * Writes the header, then Lc and data only when data is non-empty, then Le when requested and
     * present. Example: three data bytes with Le 0 give 4+1+3+1 = 9 bytes, or 8 bytes with
     * includeLe false.
     */
    private byte[] toBytes(boolean includeLe) {
        FluentOutputStream apdu = new FluentOutputStream().write(cla).write(ins).write(p1).write(p2);
        if (data.length > APDU_DATA_MAX_LENGTH) {
            throw new IllegalStateException("Data is too large for one APDU, only one byte Lc supported");
        }
        if (data.length > 0) {
            apdu.write((byte) data.length);
            apdu.write(data);
        }
        if (includeLe && lengthExpected != null) {
            apdu.write(lengthExpected.byteValue());
        }
        return apdu.toByteArray();
    }
}
