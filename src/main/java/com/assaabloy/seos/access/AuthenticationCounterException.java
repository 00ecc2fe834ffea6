package com.assaabloy.seos.access;

/**
 * Thrown when the card returns a random that does not correspond to expected value. This could
 * indicate that the card has used more challenges than expected.
 * 
 * <p>
 * See {@link #cardExpectedCounter()} for more information about the expected counter value.
 */
public class AuthenticationCounterException extends SessionException  {

    /**
     * Counter value expected from the card, kept for the caller to resynchronise against.
     */
    private final int counter;

    AuthenticationCounterException(int counter) {
        super(Phase.AUTHENTICATION, "Random ICC validation failed");
        this.counter = counter;
    }

    /**
     * Returns the value that the SDK expected to get from the card with given number of challenges.
     * 
     * @return counter
     */
    public int cardExpectedCounter() {
        return counter;
    }
}
