/*
 * Records the CDM step of setup as an event with two entries: the HTTP status, and a Status that
 * is the Integer 0 on success or the error code's name as a String on failure. Readers of Status
 * must therefore accept either type.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class SetupCdmEvent extends AbstractEvent {
    /**
     * The same key text as the other setup events use, so their entries line up.
     */
    private static final String HTTP_STATUS_KEY = "HTTP status";
    private static final String STATUS_KEY = "Status";

    /**
     * Constructs a setup CDM event without an error code; the status is reported as 0.
     * @param httpStatus The HTTP status code
     */
    public SetupCdmEvent(int httpStatus) {
        super(EventType.SETUP_CDM,
                new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, 0));
    }

    /**
     * Constructs a setup CDM event that reports the given error code by name.
     * @param httpStatus The HTTP status code
     * @param cmStatus The error code reported as the status
     */
    public SetupCdmEvent(int httpStatus, InternalErrorCode cmStatus) {
        super(EventType.SETUP_CDM,
                new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, cmStatus.name()));
    }
}
