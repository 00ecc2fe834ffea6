/*
 * Builds a personalization-failed card event from an API exception. The event carries the
 * exception's stack trace text and its error code name as string entries, and it reports a failure
 * count of one as its only metric.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

public class PersonalizationFailure extends AbstractEvent {
    private static final String STATUS_KEY = "Status";
    private static final String DETAILS_KEY = "Details";
    private static final String FAILED_COUNT_KEY = "Personalization failed count";

    public PersonalizationFailure(ApiException exception) {
        // A null exception yields empty strings for both the details entry and the status entry
        // instead of failing.
        super(CardEvent.EventType.PERSONALIZATION_FAILED,
                new AbstractMap.SimpleEntry<String, String>(DETAILS_KEY, stackTraceOf(exception)),
                new AbstractMap.SimpleEntry<String, String>(STATUS_KEY, exception != null ? exception.getErrorCode().name() : ""));
    }

    private static String stackTraceOf(Exception exception) {
        if (exception == null) {
            return "";
        }
        StringWriter result = new StringWriter();
        PrintWriter writer = new PrintWriter(result);
        // The trace is written into the StringWriter through the PrintWriter, so the returned text
        // is the exception's full printed trace.
        exception.printStackTrace(writer);
        return result.toString();
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        return Collections.singletonMap(FAILED_COUNT_KEY, 1);
    }

}
