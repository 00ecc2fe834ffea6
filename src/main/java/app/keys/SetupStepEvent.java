/*
 * Builds the SETUP_INIT event. Status holds the Integer 0 when no error code is given and a String
 * name otherwise, so its type alone tells success from failure.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

/**
 * Setup INIT step: the HTTP status of the setup request and, on failure, the error code by name.
 */
public class SetupStepEvent extends AbstractEvent {
    private static final String HTTP_STATUS_KEY = "HTTP status";
    private static final String STATUS_KEY = "Status";

    public SetupStepEvent(int httpStatus) {
        super(EventType.SETUP_INIT,
                new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, 0));
    }

    public SetupStepEvent(int httpStatus, InternalErrorCode errorCode) {
        super(EventType.SETUP_INIT,
                new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, errorCode.name()));
    }
}
