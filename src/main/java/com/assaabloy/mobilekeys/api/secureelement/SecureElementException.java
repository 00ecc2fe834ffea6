/*
 * ApiException whose error code is always SECURE_ELEMENT_ERROR. The public constructors take a
 * message plus either a cause or a status word, and all of them route through the private
 * constructor with the missing argument set to null.
 */
package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.apdu.StatusWord;

public class SecureElementException extends ApiException {

    public SecureElementException(String message) {
        this(message, null, null);
    }

    public SecureElementException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public SecureElementException(String message, StatusWord errorStatus) {
        this(message, null, errorStatus);
    }

    private SecureElementException(String message, Throwable cause, StatusWord errorStatus) {
        super(InternalErrorCode.SECURE_ELEMENT_ERROR, cause, errorStatus, message);
    }
}
