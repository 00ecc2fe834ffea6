package com.assaabloy.seos.access;

import com.assaabloy.seos.access.domain.Oid;

/**
 * Specifies which part of the card to select.
 *
 */
public final class Select {

    enum Type {
        ADF, GDF, EMPTY, EXTENDED_ADF
    }

    private Type type;
    private Oid adfOid;
    /**
     * Varargs, so never null when built through the factories; GDF and EMPTY get an empty array.
     */
    private Oid[] additionalAdfOids;

    private Select(Type type, Oid adfOid, Oid ... additionalAdfOids) {
        this.type = type;
        this.adfOid = adfOid;
        this.additionalAdfOids = additionalAdfOids;
    }
    private Select(Type type) {
        // Passing no varargs gives an empty additional array, not null.
        this(type, null);
    }

    /**
     * Select Seos without selecting a GDF or ADF.
     *
     * @return select
     */
    public static Select selectEmptySeos() {
        return new Select(Type.EMPTY);
    }

    /**
     * Select GDF.
     * 
     * @return select
     */
    public static Select selectGdf() {
        return new Select(Type.GDF);
    }

    /**
     * Select GDF with the given OID.
     * 
     * @return select
     */
    public static Select selectGdf(Oid selectOid) {
        // The OID is stored in the ADF OID field even for a GDF selection and goes on to the
        // selection result.
        return new Select(Type.GDF, selectOid);
    }

    /**
     * Select ADF.
     * 
     * @param adfOid application identifier OID, must not be {@code null}
     * @param additionalAdfOids additional application identifier OIDs
     * @return select
     */
    public static Select selectAdf(Oid adfOid, Oid ... additionalAdfOids) {
        if (adfOid == null) {
            throw new IllegalArgumentException("adfOid must not be null");
        }
        return new Select(Type.ADF, adfOid, additionalAdfOids);
    }

    /**
     * Extended Select ADF.
     * 
     * @param adfOid application identifier OID, must not be {@code null}
     * @param additionalAdfOids additional application identifier OIDs
     * @return select
     */
    public static Select extendedSelectAdf(Oid adfOid, Oid ... additionalAdfOids) {
        if (adfOid == null) {
            throw new IllegalArgumentException("adfOid must not be null");
        }
        return new Select(Type.EXTENDED_ADF, adfOid, additionalAdfOids);
    }

    final Type type() {
        return type;
    }

    final Oid adfOid() {
        return adfOid;
    }

    final Oid[] additionalAdfOids() {
        // Returns copies of each OID, so callers cannot change this selection's stored OIDs.
        Oid[] oids = new Oid[additionalAdfOids.length];
        for (int i = 0; i < additionalAdfOids.length; i++) {
           oids[i] = Oid.copyOf(additionalAdfOids[i]);
        }
        return oids;
    }
}
