/*
 * Holds an event's type and its attributes in insertion order, filled once from the varargs
 * entries. getAttributes hands out the live map, and getMetrics always returns an empty map.
 */
package app.keys;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the reported events: a type and named attributes, kept in the order given. The attributes
 * stay writable so a reporter can add to them; a null list of entries gives no attributes.
 */
public abstract class AbstractEvent implements CardEvent {

    private final EventType type;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    @SafeVarargs
    public AbstractEvent(EventType type, Map.Entry<String, ?>... entries) {
        this.type = type;
        if (entries != null) {
            for (Map.Entry<String, ?> entry : entries) {
                // A repeated key keeps its first position but takes the later value, as
                // LinkedHashMap.put does.
                attributes.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public EventType getType() {
        return type;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        return Collections.emptyMap();
    }
}
