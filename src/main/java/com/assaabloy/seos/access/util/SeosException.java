/*
 * Unchecked exception for this library's errors; its constructors take a message, a cause, or
 * both.
 */
package com.assaabloy.seos.access.util;

/**
 * Generic exception for handling SEOS errors.
 */
public class SeosException extends RuntimeException {

    public SeosException(final String message, final Exception parent) {
        super(message, parent);
    }

    public SeosException(final Exception parent) {
        super(parent);
    }

    public SeosException(final String message) {
        super(message);
    }

}
