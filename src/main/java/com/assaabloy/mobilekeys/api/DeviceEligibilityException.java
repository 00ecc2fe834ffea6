package com.assaabloy.mobilekeys.api;

/**
 * Exception which may be thrown by {@link com.assaabloy.mobilekeys.api.MobileKeysApi#checkEligibility}
 */
public class DeviceEligibilityException extends Exception {
    public DeviceEligibilityException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so callers can inspect it.
     */
    public DeviceEligibilityException(String message, Throwable cause) {
        super(message, cause);
    }
}
