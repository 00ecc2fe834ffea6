/*
 * A KEY_REVOKED event whose metrics map its key count label to -1, the opposite of the issued
 * event's 1.
 */
package app.keys;

import java.util.Collections;
import java.util.Map;

public class KeyRevokedStatus extends AbstractEvent {
    public static final String KEY_COUNT = "Key count";

    private final Map<String, ? extends Number> counts;

    public KeyRevokedStatus() {
        super(CardEvent.EventType.KEY_REVOKED);
        // Built once per event and never replaced; the map itself is immutable.
        counts = createCounts();
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        return counts;
    }

    private Map<String, ? extends Number> createCounts() {
        return Collections.singletonMap(KEY_COUNT, -1);
    }
}
