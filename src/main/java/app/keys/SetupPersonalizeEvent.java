/*
 * Reports the PERSONALIZE step of setup with three entries: the HTTP status, a Status of 0 or the
 * error code's name, and a poll count passed in as totalCount.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class SetupPersonalizeEvent extends AbstractEvent {
    private static final String HTTP_STATUS_KEY = "HTTP status";
    private static final String POLL_COUNT_KEY = "Poll count";
    private static final String STATUS_KEY = "Status";

    public SetupPersonalizeEvent(int httpStatusCode, InternalErrorCode result, int totalCount) {
        super(CardEvent.EventType.SETUP_PERSONALIZE,
                new AbstractMap.SimpleEntry(HTTP_STATUS_KEY, httpStatusCode),
                new AbstractMap.SimpleEntry(STATUS_KEY, result.name()),
                new AbstractMap.SimpleEntry(POLL_COUNT_KEY, totalCount)
        );
    }

    /**
     * The success form: Status is the Integer 0, where the other constructor puts a String.
     */
    public SetupPersonalizeEvent(int httpStatusCode, int totalCount) {
        super(CardEvent.EventType.SETUP_PERSONALIZE,
                new AbstractMap.SimpleEntry(HTTP_STATUS_KEY, httpStatusCode),
                new AbstractMap.SimpleEntry(STATUS_KEY, 0),
                new AbstractMap.SimpleEntry(POLL_COUNT_KEY, totalCount)
        );
    }
}
