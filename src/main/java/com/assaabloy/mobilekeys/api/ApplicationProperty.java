package com.assaabloy.mobilekeys.api;

/**
 * Property to be passed when performing application startup.
 */

public class ApplicationProperty {

    /**
     * Only PUSH_ID exists; startup and setup take any number of these properties.
     */
    public enum Key {
        /**
         * Identifier used by the endpoint to receive push notifications.
         */
        PUSH_ID,
    }

    private final Key key;
    private final String value;

    /**
     * Key and value are stored as given; neither is checked for null.
     */
    public ApplicationProperty(Key key, String value) {
        this.key = key;
        this.value = value;
    }

    public Key key() {
        return key;
    }

    public String value() {
        return value;
    }
}
