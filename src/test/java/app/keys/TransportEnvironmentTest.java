/*
 * Checks how invitation codes are matched to transport environments: fromInvitationCode resolves
 * only codes for built-in environments, while checkInvitationCode accepts a code only when it
 * matches the configured custom environment. Every refusal must be an ApiException carrying
 * UNKNOWN_INVITATION_CODE.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * An invitation code names its environment; setup checks it against the configured one.
 */
public class TransportEnvironmentTest {

    /**
     * Used only as the configured environment passed to checkInvitationCode.
     */
    private static final Environment CUSTOM = new Environment("https://keys.test.invalid/TransportService/", "Local",
            "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");

    /**
     * Passes only if the check throws ApiException with UNKNOWN_INVITATION_CODE; returning
     * normally fails, and any other exception escapes and errors the test.
     */
    private static void assertRejected(Runnable check) {
        try {
            check.run();
            fail();
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.UNKNOWN_INVITATION_CODE, e.getErrorCode());
        }
    }

    @Test
    public void theCodesEnvironmentMustBeKnownOrConfigured() {
        final String testCode = new InvitationCode(2).formatEncoded();
        final String customCode = new InvitationCode(4).formatEncoded();

        assertEquals("Test", TransportEnvironment.fromInvitationCode(testCode).displayName());
        // Accepted: the call returns without throwing.
        TransportEnvironment.checkInvitationCode(CUSTOM, customCode);

        assertRejected(new Runnable() {
            @Override
            public void run() {
                TransportEnvironment.fromInvitationCode(customCode);
            }
        });
        assertRejected(new Runnable() {
            @Override
            public void run() {
                TransportEnvironment.checkInvitationCode(CUSTOM, testCode);
            }
        });
        assertRejected(new Runnable() {
            @Override
            public void run() {
                TransportEnvironment.fromInvitationCode(new InvitationCode(9).formatEncoded());
            }
        });
    }
}
