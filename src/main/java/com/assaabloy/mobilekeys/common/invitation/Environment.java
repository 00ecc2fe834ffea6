/*
 * Deployment environments, each with a fixed numeric code. InvitationCode places this code in the
 * high four bits of its first byte, so codes must stay within 0–15.
 */
package com.assaabloy.mobilekeys.common.invitation;

public enum Environment {

    PROD(0),
    @Deprecated
    PRE_PROD(1),
    TEST(2),
    DEV(3),
    LOCAL(4),
    INTEGRATION(5),
    ACCEPTANCE(6);

    private final int environmentCode;

    Environment(int environmentCode) {
        this.environmentCode = environmentCode;
    }

    public final int environmentCode() {
        return environmentCode;
    }
}
