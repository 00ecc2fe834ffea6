/*
 * Connection-specific SecureElementException that inherits the SECURE_ELEMENT_ERROR code and never
 * sets a status word.
 */
package com.assaabloy.mobilekeys.api.secureelement;

public class SecureElementConnectionException extends SecureElementException {
    public SecureElementConnectionException(String message, Exception e) {
        super(message, e);
    }
}
