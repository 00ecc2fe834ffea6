/*
 * Wraps one Oid: oid() returns that same instance, and value() renders it in dot notation on each
 * call.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Oid;

/**
 * Identifies a Mobile Key by the OID of its application on the chip.
 */
public class MobileKeyIdentifier {

    private final Oid oid;

    public MobileKeyIdentifier(Oid oid) {
        this.oid = oid;
    }

    public Oid oid() {
        return oid;
    }

    /**
     * The OID in dot notation.
     */
    public String value() {
        return oid.toDotNotation();
    }
}
