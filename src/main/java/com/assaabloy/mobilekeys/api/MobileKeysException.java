/*
 * Exception carrying a public MobileKeysApiErrorCode, an optional cause and an optional chip
 * status word. Every constructor funnels into the four-argument one. The InternalErrorCode
 * variants first translate their code through InternalErrorCode.toSdkErrorCode, and the shorter
 * forms pass null for the message, cause or status. The status is always wrapped in an
 * ErrorStatus, so getErrorStatus returns an object even when no status word was given.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * De-coupled internal exceptions.
 *
 */
public class MobileKeysException extends Exception {

    private static final String UNKNOWN_CAUSE = "Unknown cause";

    private final MobileKeysApiErrorCode errorCode;
    private final ErrorStatus errorStatus;

    public MobileKeysException(InternalErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public MobileKeysException(InternalErrorCode errorCode, Throwable cause) {
        this(errorCode, cause, null);
    }

    public MobileKeysException(InternalErrorCode errorCode, Throwable cause, StatusWord status) {
        this(InternalErrorCode.toSdkErrorCode(errorCode), cause, status);
    }

    public MobileKeysException(MobileKeysApiErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public MobileKeysException(MobileKeysApiErrorCode errorCode, Throwable cause) {
        this(errorCode, cause, null);
    }

    public MobileKeysException(MobileKeysApiErrorCode errorCode, Throwable cause, StatusWord status) {
        this(null, errorCode, cause, status);
    }


    public MobileKeysException(String detailMessage, MobileKeysApiErrorCode errorCode, Throwable cause, StatusWord errorStatus) {
        super(detailMessage, cause);
        this.errorCode = errorCode;
        this.errorStatus = new ErrorStatus(errorStatus);
    }

    public MobileKeysApiErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Falls back to the fixed unknown-cause text only when there is no cause at all; a cause whose
     * own message is null yields null.
     */
    public String getCauseMessage() {
       if (getCause() != null) {
            return getCause().getMessage();
        } else {
            return UNKNOWN_CAUSE;
        }
    }

    public ErrorStatus getErrorStatus() {
        return errorStatus;
    }

    public static class ErrorStatus {
        private final StatusWord statusWord;

        public ErrorStatus(StatusWord statusWord) {
            this.statusWord = statusWord;
        }

        /**
         * asHex and asBytes call the wrapped status word directly, so they are only usable when a
         * status word was given; with none, both throw NullPointerException.
         */
        public String asHex() {
            return statusWord.toHexString();
        }

        public byte[] asBytes() {
            return statusWord.toBytes();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ErrorStatus)) return false;

            ErrorStatus that = (ErrorStatus) o;

            // Two statuses that both lack a word count as equal, which matches hashCode returning
            // 0 in that case.
            return statusWord != null ? statusWord.equals(that.statusWord) : that.statusWord == null;

        }

        @Override
        public int hashCode() {
            return statusWord != null ? statusWord.hashCode() : 0;
        }
    }

}
