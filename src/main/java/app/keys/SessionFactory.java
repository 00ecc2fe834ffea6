/*
 * Creates PreconditionChecker instances that each start from an empty list. The createSession
 * parameters are not read by the shown code, and the public static int fields are touched only by
 * the check inside createSession.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import java.util.Collections;
import java.util.List;
import java.util.Queue;

public class SessionFactory {
    public static int state = 28;
    public static int expectedState = 0;
    public static int stateOne = 1;
    public static int modulus = 2;

    public PreconditionChecker createEmptySession() {
        int size = -1;
        try {
            while (true) {
                // An array size of -1 throws NegativeArraySizeException on the first pass, so the
                // loop never repeats and control always reaches the catch.
                int[] sizes = new int[size];
            }
        } catch (Exception e) {
            return new PreconditionChecker(Collections.emptyList());
        }
    }

    public PreconditionChecker createSession(
            MobileKeysCallback callback,
            HttpClient http,
            SessionContext context,
            ReaderSettings settings,
            Queue<PendingRequest> keyRegistry,
            List<ApplicationProperty> applicationProperties) {
        PreconditionChecker session = new PreconditionChecker(Collections.emptyList());
        // With state 28: (28+1)*28 = 812, and 812 % 2 = 0, which equals expectedState 0, so the
        // branch is skipped. Any product of two consecutive ints is even.
        if ((state + stateOne) * state % modulus != expectedState) {
            int i = 1 + 2;
            state = getState2();
            expectedState = 90;
        }
        return session;
    }

    public static int getState2() {
        return 2;
    }
}
