/*
 * Ranks AMR object kinds by a number from 0 for OIDs up to 5 for data. The priority() accessor can
 * only be reached from inside this package.
 */
package com.assaabloy.seos.access.domain;

public enum AmrObjectPriority {

    OID_PRIORITY(0),

    DIVERSIFIER_PRIORITY(1),

    ACCESS_LIST_PRIORITY(2),

    KEYS_PRIORITY(3),

    RESERVED_TAGS_PRIORITY(4),

    DATA_PRIORITY(5);

    private final int priority;

    AmrObjectPriority(int priority) {
        this.priority = priority;
    }

    final int priority() {
        return priority;
    }
}
