/*
 * Carries the mobile key id and Seos OID for a readback open request. The endpointId field is
 * fixed at 0 and its getter is deprecated.
 */
package com.assaabloy.mobilekeys.api.internal.readback;

public class Open {
    private final Long endpointId = 0L;
    private final String mobileKeyId;
    private final String seosOid;

    public Open(String mobileKeyId, String seosOid) {
        this.mobileKeyId = mobileKeyId;
        this.seosOid = seosOid;
    }

    @Deprecated
    public Long getEndpointId() {
        return endpointId;
    }

    public String getMobileKeyId() {
        return mobileKeyId;
    }

    public String getSeosOid() {
        return seosOid;
    }
}
