/*
 * Unchecked exception carrying an InternalErrorCode plus an optional smart-card StatusWord and
 * cause. Every constructor funnels into the four-argument one, which hands the message and cause
 * to RuntimeException. When no message is given, it defaults to the code's name if only a code is
 * passed, or to the cause's message if a cause is passed.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.seos.access.apdu.StatusWord;

public class ApiException extends RuntimeException {
    private final InternalErrorCode errorCode;
    private final StatusWord errorStatus;

    public ApiException(InternalErrorCode errorCode) {
        // The message becomes the enum constant name, for example "SDK_BUSY".
        this(errorCode, null, null, errorCode.name());
    }

    public ApiException(InternalErrorCode errorCode, String message) {
        this(errorCode, null, null, message);
    }

    public ApiException(InternalErrorCode errorCode, Throwable e) {
        // The cause must be non-null here, because e.getMessage() is called directly; the
        // cause-and-status constructor below tolerates a null cause.
        this(errorCode, e, null, e.getMessage());
    }

    public ApiException(InternalErrorCode errorCode, StatusWord errorStatus) {
        // The cause is null in this path, so the message ends up null.
        this(errorCode, null, errorStatus);
    }

    public ApiException(InternalErrorCode errorCode, Throwable e, StatusWord errorStatus) {
        this(errorCode, e, errorStatus, e != null ? e.getMessage() : null);
    }

    public ApiException(InternalErrorCode errorCode, Throwable e, String message) {
        this(errorCode, e, null, message);
    }

    public ApiException(InternalErrorCode errorCode, Throwable e, StatusWord errorStatus, String message) {
        super(message, e);

        this.errorCode = errorCode;
        this.errorStatus = errorStatus;
    }

    public InternalErrorCode getErrorCode() {
        return errorCode;
    }

    public StatusWord getErrorStatus() {
        return errorStatus;
    }
}
