/*
 * Builds ready-to-send ApduCommand objects, one static method per command. The commands cover
 * selecting by AID and by OID, listing, activating and deactivating entries, authentication steps,
 * data transfer, removal, and file-system clearing or initialization. Each method fixes CLA, INS,
 * P1 and P2 from the constants below. It also chooses whether a Le of 0 is appended
 * (ANSWER_EXPECTED) or none (NO_ANSWER_EXPECTED). OID arguments are wrapped into tag-length-value
 * entries by createOidData before they become command data.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.internal.util.BitOperation;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Simple factory class that is responsible for creating APDU instructions commands
 *
 */
public final class SeosApduFactory {

    /**
     * CLA 0x00 is the interindustry class; 0x80 marks a proprietary class.
     */
    private static final byte STANDARD_CLASS = 0x00;
    private static final byte PROPRIATARY_CLASS = (byte) 0x80;
    /**
     * ApduCommand.isSelectAid compares INS against this value.
     */
    public static final byte INS_SELECT_AID = (byte) 0xa4;
    public static final byte INS_FS_OPS = (byte) 0xe6;
    public static final byte INS_GET_DATA = (byte) 0xcb;
    public static final byte INS_PUT_DATA = (byte) 0xdb;

    public static final byte INS_CORE_ADMINISTRATION = 0x15;
    public static final byte INS_RESPONSE = (byte) 0xc0;
    public static final byte INS_SELECT_ADF = (byte) 0xa5;
    public static final byte INS_AUTHENTICATE = (byte) 0x87;
    public static final byte INS_AMR = 0x41;
    public static final byte INS_REMOVE = (byte) 0xed;

    private static final byte ACTIVATE_P1 = 0x02;
    private static final byte ACTIVATE_FLAG = 0x00;
    private static final byte DEACTIVATE_FLAG = 0x01;
    private static final byte CURRENT_FILE_P1 = 0x3f;
    private static final byte CURRENT_FILE_P2 = (byte) 0xff;

    private static final byte AMR_P1 = 0xc;
    private static final byte AMR_P2 = 0x3;
    private static final byte REMOVE_P1 = 0x6;
    private static final byte GLOBAL_ACTIVATE_DEACTIVATE_P1 = 0x3;
    private static final byte GLOBAL_ACTIVATE_FLAG = 0x0;
    private static final byte GLOBAL_ONE_TIME_FLAG = 0x1;
    private static final byte GLOBAL_DEACTIVATE_FLAG = 0x2;
    private static final byte SELECT_GLOBAL_P1 = 0x7;

    /**
     * Tags that createOidData puts before each OID: 0x0d for a relative OID, 0x06 for a full one.
     */
    private static final byte RELATIVE_OID_TAG = 0x0d;
    private static final byte FULL_OID_TAG = 0x06;
    private static final byte LIST_ADF_P1 = 0x01;
    /**
     * Data sent by the list command: a full-OID tag followed by a zero length.
     */
    private static final byte[] READ_ALL_METADATA_DATA = new byte[]{FULL_OID_TAG, 0x00};

    private static final byte SELECT_AID_P1 = 0x04;
    private static final byte SELECT_ADF_P1 = 0x04;
    private static final byte EMPTY_PARAM = 0x00;

    /**
     * A Le of 0 makes ApduCommand append one trailing 00 byte; null makes it write none.
     */
    private static final Byte ANSWER_EXPECTED = (byte) 0;
    private static final Byte NO_ANSWER_EXPECTED = null;

    private static final byte FILESYSTEM_CLEAR_P1 = 1;
    private static final byte FILESYSTEM_INIT_P1 = 0;

    private static final byte AKE_P1 = 0x01;
    private static final byte AKE_P1_WITH_PRIVACY = 0x02;
    private static final byte AKE_P1_WITH_PRIVACY_TERMINAL = (byte) 0x82;

    private SeosApduFactory() {
    }

    public static ApduCommand selectAidCommand(byte[] aid) {
        return new ApduCommand(STANDARD_CLASS, INS_SELECT_AID, SELECT_AID_P1, EMPTY_PARAM, aid, ANSWER_EXPECTED);
    }

    /**
     * Concatenates one full-OID TLV per entry in oidList and puts the privacy key reference in P2.
     * ByteArrayOutputStream.write(byte[]) is inherited from OutputStream and declares IOException,
     * so the call is wrapped.
     */
    public static ApduCommand selectAdfCommand(byte privacyKeyRef, byte[][] oidList) {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (byte[] oid : oidList) {
                data.write(createOidData(oid, false));
            }
            return new ApduCommand(PROPRIATARY_CLASS, INS_SELECT_ADF, SELECT_ADF_P1, privacyKeyRef, data.toByteArray(), ANSWER_EXPECTED);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * P2 starts at 0; bit 0 requests metadata and bit 1 restricts the list to changed entries, as
     * BitOperation numbers bits.
     */
    public static ApduCommand listAdfCommand(boolean includeMetadata, boolean onlyChangedAdfs) {
        int listP2 = BitOperation.setBit(0, 0, includeMetadata);
        listP2 = BitOperation.setBit(listP2, 1, onlyChangedAdfs);
        return new ApduCommand(PROPRIATARY_CLASS, INS_CORE_ADMINISTRATION, LIST_ADF_P1, (byte) listP2, READ_ALL_METADATA_DATA, ANSWER_EXPECTED);
    }

    /**
     * With no data and no Le, this serializes to the four header bytes only.
     */
    public static ApduCommand selectGlobalAdfCommand() {
        return new ApduCommand(PROPRIATARY_CLASS, INS_SELECT_ADF, EMPTY_PARAM, EMPTY_PARAM, NO_ANSWER_EXPECTED);
    }

    public static ApduCommand selectGlobalAdfWithResponseCommand(byte keyReference) {
        return new ApduCommand(PROPRIATARY_CLASS, INS_SELECT_ADF, SELECT_GLOBAL_P1, keyReference, ANSWER_EXPECTED);
    }

    /**
     * Produces the same bytes as mutualAuthenticationCommand for the same arguments.
     */
    public static ApduCommand getChallengeCommand(byte keyRef, byte[] data) {
        return new ApduCommand(STANDARD_CLASS, INS_AUTHENTICATE, EMPTY_PARAM, keyRef, data, ANSWER_EXPECTED);
    }

    public static ApduCommand mutualAuthenticationCommand(byte keyRef, byte[] data) {
        return new ApduCommand(STANDARD_CLASS, INS_AUTHENTICATE, EMPTY_PARAM, keyRef, data, ANSWER_EXPECTED);
    }

    public static ApduCommand getDataCommand(byte[] data) {
        return new ApduCommand(STANDARD_CLASS, INS_GET_DATA, CURRENT_FILE_P1, CURRENT_FILE_P2, data, ANSWER_EXPECTED);
    }

    public static ApduCommand putDataCommand() {
        return new ApduCommand(STANDARD_CLASS, INS_PUT_DATA, CURRENT_FILE_P1, CURRENT_FILE_P2, NO_ANSWER_EXPECTED);
    }

    public static ApduCommand amrCommand() {
        return new ApduCommand(STANDARD_CLASS, INS_AMR, AMR_P1, AMR_P2, NO_ANSWER_EXPECTED);
    }

    public static ApduCommand removeApplicationCommand(Oid oid) {
        return new ApduCommand(STANDARD_CLASS, INS_REMOVE, REMOVE_P1, EMPTY_PARAM, oid.tlvEncode(), NO_ANSWER_EXPECTED);
    }

    /**
     * Le comes from the given status word's bytesRemaining value rather than a fixed constant.
     */
    public static ApduCommand getResponseCommand(StatusWord bytesRemainingStatus) {
        return new ApduCommand(STANDARD_CLASS, INS_RESPONSE, EMPTY_PARAM, EMPTY_PARAM, bytesRemainingStatus.bytesRemaining());
    }

    public static ApduCommand activateAdfCommand(byte[] oid, boolean relative) {
        byte[] data = createOidData(oid, relative);
        return new ApduCommand(PROPRIATARY_CLASS, INS_CORE_ADMINISTRATION, ACTIVATE_P1, ACTIVATE_FLAG, data, NO_ANSWER_EXPECTED);

    }

    public static ApduCommand activateGlobal() {
        return new ApduCommand(PROPRIATARY_CLASS, INS_CORE_ADMINISTRATION, GLOBAL_ACTIVATE_DEACTIVATE_P1, GLOBAL_ACTIVATE_FLAG, NO_ANSWER_EXPECTED);
    }

    public static ApduCommand activateGlobalOneTime() {
        return new ApduCommand(PROPRIATARY_CLASS, INS_CORE_ADMINISTRATION, GLOBAL_ACTIVATE_DEACTIVATE_P1, GLOBAL_ONE_TIME_FLAG, NO_ANSWER_EXPECTED);
    }

    /**
     * Shares P1 0x02 with activateAdfCommand and differs only in P2: 0x01 here, 0x00 there.
     */
    public static ApduCommand deactivateAdfCommand(byte[] oid, boolean relative) {
        byte[] data = createOidData(oid, relative);
        return new ApduCommand(PROPRIATARY_CLASS, INS_CORE_ADMINISTRATION, ACTIVATE_P1, DEACTIVATE_FLAG, data, NO_ANSWER_EXPECTED);
    }

    /**
     * The global operations all use P1 0x03, with P2 0, 1 or 2 set by activateGlobal,
     * activateGlobalOneTime and this method.
     */
    public static ApduCommand deactivateGlobalCommand() {
        return new ApduCommand(PROPRIATARY_CLASS, INS_CORE_ADMINISTRATION, GLOBAL_ACTIVATE_DEACTIVATE_P1, GLOBAL_DEACTIVATE_FLAG, NO_ANSWER_EXPECTED);
    }

    /**
     * The three authenticate variants differ only in P1: 0x01 here, and 0x02 or 0x82 in the two
     * ECC methods below.
     */
    public static ApduCommand akeCommand(byte keyRef) {
        return new ApduCommand(STANDARD_CLASS, INS_AUTHENTICATE, AKE_P1, keyRef, ANSWER_EXPECTED);
    }

    public static ApduCommand generalAuthenticateEcc(byte keyRef) {
        return new ApduCommand(STANDARD_CLASS, INS_AUTHENTICATE, AKE_P1_WITH_PRIVACY, keyRef, ANSWER_EXPECTED);
    }

    public static ApduCommand generalAuthenticateEccTerminalMode(byte keyRef) {
        return new ApduCommand(STANDARD_CLASS, INS_AUTHENTICATE, AKE_P1_WITH_PRIVACY_TERMINAL, keyRef, ANSWER_EXPECTED);
    }

    /**
     * Builds the same full-OID TLV list as selectAdfCommand, but with the core-administration INS
     * and P2 0. write(byte[], int, int) declares no IOException, so no try block is needed.
     */
    public static ApduCommand adminSelectAdfCommand(byte[][] oidList) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] oidData : oidList) {
            oidData = createOidData(oidData, false);
            data.write(oidData, 0, oidData.length);
        }
        return new ApduCommand(PROPRIATARY_CLASS, INS_CORE_ADMINISTRATION, SELECT_ADF_P1, EMPTY_PARAM, data.toByteArray(), ANSWER_EXPECTED);
    }

    /**
     * Clear sends P1 1 and initialize sends P1 0. Both use P2 0 and append no Le.
     */
    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand(PROPRIATARY_CLASS, INS_FS_OPS, FILESYSTEM_CLEAR_P1, FILESYSTEM_INIT_P1, NO_ANSWER_EXPECTED);
    }

    public static ApduCommand initializeFileSystemCommand(byte[] installParameters) {
        return new ApduCommand(PROPRIATARY_CLASS, INS_FS_OPS, FILESYSTEM_INIT_P1, FILESYSTEM_INIT_P1, installParameters, NO_ANSWER_EXPECTED);
    }

    /**
     * Emits the tag, one length byte, then the OID bytes, and throws IllegalArgumentException for
     * null or empty input. Example: the full OID 2B 06 01 becomes 06 03 2B 06 01.
     */
    private static byte[] createOidData(byte[] oid, boolean relative) {
        byte[] oidTag = { relative ? RELATIVE_OID_TAG : FULL_OID_TAG };
        if (oid == null || oid.length <= 0) {
            throw new IllegalArgumentException("No data supplied");
        }
        return new FluentOutputStream().write(oidTag).write((byte) oid.length).write(oid).toByteArray();
    }
}
