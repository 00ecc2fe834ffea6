/*
 * Defines the SDK's internal failure categories and converts between them and other code spaces:
 * smart-card status words and numeric status codes map into an internal code, and toSdkErrorCode
 * maps an internal code onto the public MobileKeysApiErrorCode. Each converter starts from a
 * default and overrides it only for the cases it recognises.
 */
package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.seos.access.apdu.StatusWord;

public enum InternalErrorCode {
    SECURE_ELEMENT_ERROR,
    SECURE_ELEMENT_NOT_SELECTED,
    SECURE_ELEMENT_NOT_PRESENT,
    DATA_STORAGE_DECRYPTION_FAILED,
    DATA_STORAGE_ENCRYPTION_FAILED,
    ENDPOINT_ERROR,
    ENDPOINT_NOT_SETUP,
    ENDPOINT_PERMISSION_DENIED,
    SERVER_COMMUNICATION_FAILED,
    SDK_BUSY,
    API_SESSION_CLOSED,
    API_KEY_SESSION_ACTIVE,
    DEVICE_NOT_ELIGIBLE,
    DEVICE_API_INCOMPATIBLE,
    DEVICE_SETUP_FAILED_RETRY,
    DEVICE_SETUP_FAILED,
    UNKNOWN_INVITATION_CODE,
    INVALID_APPLICATION,
    INTERNAL_ERROR,
    UNKNOWN_ERROR;

    public static InternalErrorCode fromStatusWord(StatusWord statusWord) {
        // Only the three access-refusal status words become ENDPOINT_PERMISSION_DENIED; any other
        // word, including null, is reported as SECURE_ELEMENT_ERROR.
        if (statusWord != null && (statusWord == StatusWord.SECURITY_STATUS_NOT_SATISFIED
                || statusWord == StatusWord.CONDITIONS_NOT_SATISFIED
                || statusWord == StatusWord.COMMAND_NOT_ALLOWED)) {
            return ENDPOINT_PERMISSION_DENIED;
        }

        return SECURE_ELEMENT_ERROR;
    }

    /**
     * Map internal {@link InternalErrorCode}s to external {@link MobileKeysApiErrorCode}s.
     */
    public static MobileKeysApiErrorCode toSdkErrorCode(InternalErrorCode internalErrorCode) {
        MobileKeysApiErrorCode errorCode = MobileKeysApiErrorCode.INTERNAL_ERROR; // default fallback

        // Switching on a null enum throws NullPointerException. Codes with no case, such as
        // SECURE_ELEMENT_ERROR or API_SESSION_CLOSED, keep the INTERNAL_ERROR default. Several
        // internal codes collapse onto one public code, so DEVICE_SETUP_FAILED_RETRY and
        // SERVER_COMMUNICATION_FAILED are both reported as SERVER_UNREACHABLE.
        switch (internalErrorCode) {
            case UNKNOWN_INVITATION_CODE:
                errorCode = MobileKeysApiErrorCode.INVALID_INVITATION_CODE;
                break;
            case DEVICE_SETUP_FAILED:
            case INVALID_APPLICATION:
                errorCode = MobileKeysApiErrorCode.DEVICE_SETUP_FAILED;
                break;
            case ENDPOINT_NOT_SETUP:
                errorCode = MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP;
                break;
            case SERVER_COMMUNICATION_FAILED:
            case DEVICE_SETUP_FAILED_RETRY:
                errorCode = MobileKeysApiErrorCode.SERVER_UNREACHABLE;
                break;
            case SDK_BUSY:
                errorCode = MobileKeysApiErrorCode.SDK_BUSY;
                break;
            case DEVICE_API_INCOMPATIBLE:
                errorCode = MobileKeysApiErrorCode.SDK_INCOMPATIBLE;
                break;
            case DEVICE_NOT_ELIGIBLE:
                errorCode = MobileKeysApiErrorCode.DEVICE_NOT_ELIGIBLE;
                break;
            case DATA_STORAGE_DECRYPTION_FAILED:
                errorCode = MobileKeysApiErrorCode.VAULT_CORRUPT;
                break;
        }

        return errorCode;
    }

    public static InternalErrorCode fromStatusCode(int statusCode) {
        // Uses INTERNAL_ERROR as the fallback for any unrecognised code.
        return fromStatusCode(statusCode, INTERNAL_ERROR);
    }

    public static InternalErrorCode fromStatusCode(int statusCode, InternalErrorCode defaultErrorCode) {
        InternalErrorCode code = defaultErrorCode;

        // Only 410 is recognised. For example, 410 gives DEVICE_API_INCOMPATIBLE, while 500
        // returns whatever default the caller passed.
        switch (statusCode) {
            case 410:
                code = DEVICE_API_INCOMPATIBLE;
                break;
        }

        return code;
    }
}
