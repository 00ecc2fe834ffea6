package com.assaabloy.seos.access.util;

/**
 * Exception thrown when counter validation fails; carries the expected counter.
 */
public class InvalidCounterException extends SeosException {

    private final short expectedCounter;

    /**
     * Unchecked, because it extends the RuntimeException subclass SeosException.
     */
    public InvalidCounterException(final short expectedCounter) {
        super("Random ICC validation failed");
        this.expectedCounter = expectedCounter;
    }

    /**
     * The stored short widens to int with its sign kept.
     */
    public int expectedCounter() {
        return expectedCounter;
    }

}
