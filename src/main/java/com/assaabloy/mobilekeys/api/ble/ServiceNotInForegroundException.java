/*
 * An unchecked exception that carries only a description message.
 */
package com.assaabloy.mobilekeys.api.ble;

public class ServiceNotInForegroundException extends RuntimeException {
    public ServiceNotInForegroundException(String description) {
        super(description);
    }
}
