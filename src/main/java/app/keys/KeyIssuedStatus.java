/*
 * A KEY_ISSUED event whose metrics are a fixed one-entry map from the key count label to 1.
 */
package app.keys;

import java.util.Collections;
import java.util.Map;

public class KeyIssuedStatus extends AbstractEvent {

    public static final String KEY_COUNT_LABEL = "Key count";
    private final Map<String, ? extends Number> keyCounts = createValues();

    public KeyIssuedStatus() {
        super(CardEvent.EventType.KEY_ISSUED);
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        return this.keyCounts;
    }

    private Map<String, ? extends Number> createValues() {
        // singletonMap is immutable, so callers cannot change the count.
        return Collections.singletonMap(KEY_COUNT_LABEL, 1);
    }
}
