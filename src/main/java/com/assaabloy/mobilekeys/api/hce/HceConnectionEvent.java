/*
 * Immutable value for one HCE session change, built only through three static factories that fill
 * the fields an event kind doesn't use with -1 or INFO_NO_INFO. HceService creates these events
 * and dispatches them on the EventBus under this class as the key. HceConnectionCallback receives
 * them, switches on the event type, and passes status only for closed events and info only for
 * info events. fromStatusWord turns an APDU status word from the reader session into the info type
 * that listeners receive.
 */
package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.seos.access.apdu.StatusWord;

public class HceConnectionEvent {

    /**
     * HceConnectionCallback switches on this to choose onHceSessionOpened, onHceSessionClosed or
     * onHceSessionInfo.
     */
    enum HceConnectionEventType {
        CONNECTION_OPENED,
        CONNECTION_CLOSED,
        CONNECTION_INFO
    }

    /**
     * Listeners get this through onHceSessionInfo, so it is public. INFO_NO_INFO is also the
     * filler for open and close events.
     */
    public enum HceConnectionInfoType {
        INFO_NO_INFO,
        INFO_NO_ERROR,
        INFO_APPLET_SELECT_FAILED,
        INFO_BYTES_REMAINING,
        INFO_CLA_NOT_SUPPORTED,
        INFO_COMMAND_NOT_ALLOWED,
        INFO_CONDITIONS_NOT_SATISFIED,
        INFO_CORRECT_LENGTH,
        INFO_DATA_INVALID,
        INFO_SECURE_MESSAGING_DATA_INCORRECT,
        INFO_FILE_FULL,
        INFO_FILE_INVALID,
        INFO_FILE_NOT_FOUND,
        INFO_FUNCTION_NOT_SUPPORTED,
        INFO_INCORRECT_PARAMETERS_P1P2,
        INFO_INS_NOT_SUPPORTED,
        INFO_RECORD_NOT_FOUND,
        INFO_SECURITY_STATUS_NOT_SATISFIED,
        INFO_UNKNOWN,
        INFO_WRONG_DATA,
        INFO_WRONG_LENGTH,
        INFO_WRONG_PARAMETERS_P1P2;

        /**
         * Maps by identity against StatusWord constants, and 61xx and 6Cxx by equality, since their
         * count makes each its own instance; any status word not listed, including null, gives
         * INFO_NO_INFO.
         */
        static HceConnectionInfoType fromStatusWord(StatusWord sw) {
            // Identity comparison: a separate StatusWord instance holding the same value as
            // FILE_FULL fails every == test and ends at INFO_NO_INFO.
            if (sw == StatusWord.NO_ERROR) {
                return INFO_NO_ERROR;
            } else if (sw == StatusWord.APPLET_SELECT_FAILED) {
                return INFO_APPLET_SELECT_FAILED;
            } else if (StatusWord.BYTES_REMAINING.equals(sw)) {
                return INFO_BYTES_REMAINING;
            } else if (sw == StatusWord.CLA_NOT_SUPPORTED) {
                return INFO_CLA_NOT_SUPPORTED;
            } else if (sw == StatusWord.COMMAND_NOT_ALLOWED) {
                return INFO_COMMAND_NOT_ALLOWED;
            } else if (sw == StatusWord.CONDITIONS_NOT_SATISFIED) {
                return INFO_CONDITIONS_NOT_SATISFIED;
            } else if (StatusWord.CORRECT_LENGTH.equals(sw)) {
                return INFO_CORRECT_LENGTH;
            } else if (sw == StatusWord.DATA_INVALID) {
                return INFO_DATA_INVALID;
            } else if (sw == StatusWord.SECURE_MESSAGING_INCORRECT) {
                return INFO_SECURE_MESSAGING_DATA_INCORRECT;
            } else if (sw == StatusWord.FILE_FULL) {
                return INFO_FILE_FULL;
            } else if (sw == StatusWord.FILE_INVALID) {
                return INFO_FILE_INVALID;
            } else if (sw == StatusWord.FILE_NOT_FOUND) {
                return INFO_FILE_NOT_FOUND;
            } else if (sw == StatusWord.FUNC_NOT_SUPPORTED) {
                return INFO_FUNCTION_NOT_SUPPORTED;
            } else if (sw == StatusWord.INCORRECT_P1P2) {
                return INFO_INCORRECT_PARAMETERS_P1P2;
            } else if (sw == StatusWord.INS_NOT_SUPPORTED) {
                return INFO_INS_NOT_SUPPORTED;
            } else if (sw == StatusWord.RECORD_NOT_FOUND) {
                return INFO_RECORD_NOT_FOUND;
            } else if (sw == StatusWord.SECURITY_STATUS_NOT_SATISFIED) {
                return INFO_SECURITY_STATUS_NOT_SATISFIED;
            } else if (sw == StatusWord.UNKNOWN) {
                return INFO_UNKNOWN;
            } else if (sw == StatusWord.WRONG_DATA) {
                return INFO_WRONG_DATA;
            } else if (sw == StatusWord.WRONG_LENGTH) {
                return INFO_WRONG_LENGTH;
            } else if (sw == StatusWord.WRONG_P1P2) {
                return INFO_WRONG_PARAMETERS_P1P2;
            } else {
                return INFO_NO_INFO;
            }
        }
    }

    /**
     * Decides which of the other two fields a receiver reads.
     */
    private final HceConnectionEventType eventType;
    /**
     * Holds the deactivation reason for closed events and -1 for the other kinds.
     */
    private final int status;
    /**
     * Meaningful only for CONNECTION_INFO events. The other kinds carry INFO_NO_INFO.
     */
    private final HceConnectionInfoType info;

    /**
     * An opened event carries neither a status nor info.
     */
    static HceConnectionEvent connectionOpened() {
        return new HceConnectionEvent(HceConnectionEventType.CONNECTION_OPENED,
                -1,
                HceConnectionInfoType.INFO_NO_INFO);
    }

    /**
     * status is the reason that HceService.onDeactivated received, passed on unchanged.
     */
    static HceConnectionEvent connectionClosed(int status) {
        return new HceConnectionEvent(HceConnectionEventType.CONNECTION_CLOSED,
                status,
                HceConnectionInfoType.INFO_NO_INFO);
    }

    /**
     * info is the value that fromStatusWord already mapped.
     */
    static HceConnectionEvent connectionInfo(HceConnectionInfoType info) {
        return new HceConnectionEvent(HceConnectionEventType.CONNECTION_INFO,
                -1,
                info);
    }

    /**
     * Private, so the three factories are the only way to get an event. No argument is checked for
     * null.
     */
    private HceConnectionEvent(HceConnectionEventType eventType, int status,
            HceConnectionInfoType info) {
        this.eventType = eventType;
        this.status = status;
        this.info = info;
    }

    public HceConnectionEventType getEventType() {
        return eventType;
    }

    public int getStatus() {
        return status;
    }

    public HceConnectionInfoType getInfo() {
        return info;
    }

}
