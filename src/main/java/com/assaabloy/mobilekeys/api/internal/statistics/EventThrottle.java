/*
 * Wraps a set of event names; the set is stored and returned as the same reference, without a
 * copy.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.Set;

public class EventThrottle {
    private final Set<String> events;

    public EventThrottle(Set<String> events) {
        this.events = events;
    }

    public Set<String> getEvents() {
        return events;
    }
}
