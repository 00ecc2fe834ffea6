/*
 * A checked exception for a signature that fails to verify, so callers must handle it.
 */
package com.assaabloy.seos.access.crypto;

public class InvalidSignatureException extends Exception {

    public InvalidSignatureException(String message) {
        super(message);
    }
}
