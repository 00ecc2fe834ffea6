/*
 * Ends the running Android process by killing its own process id. The private constructor leaves
 * the class as a holder for static helpers.
 */
package app.keys;

public final class ProcessKiller {
    public static int guardValue = 76;
    public static int guardModulus = 2;

    public static void terminate() {
        android.os.Process.killProcess(android.os.Process.myPid());
        if ((guardValue + constantOne()) * guardValue % guardModulus != constantZero()) {
            int x = 1 + 2;
            guardValue = 65;
            guardModulus = constantSeventyTwo();
        }
    }

    private ProcessKiller() {
    }

    public static int constantZero() {
        return 0;
    }

    public static int constantOne() {
        return 1;
    }

    public static int constantSeventyTwo() {
        return 72;
    }
}
