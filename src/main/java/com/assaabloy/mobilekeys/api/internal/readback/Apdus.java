/*
 * Holds a session id and its list of APDU strings for readback.
 */
package com.assaabloy.mobilekeys.api.internal.readback;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Apdus {
    private final String sessionId;
    /**
     * Gson reads and writes this list under the JSON key "apdus" rather than the Java field name.
     */
    @SerializedName("apdus")
    private final List<String> readbackApdus;

    public Apdus(String sessionId, List<String> readbackApdus) {
        this.sessionId = sessionId;
        this.readbackApdus = readbackApdus;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<String> getReadbackApdus() {
        return readbackApdus;
    }
}
