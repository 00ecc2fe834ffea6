package app.keys;

import android.os.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DebuggerGuard {
    public static int value = 38;
    public static int period = 2;
    public static int seed = 1;
    public static int flag = 0;

    public DebuggerGuard() throws Throwable {
        int size = -1;
        // a negative array size throws at once; the work is done in the catch block
        try {
            while (true) {
                int[] probe = new int[size];
            }
        } catch (Exception sizeError) {
            int current = DebuggerGuard.value;
            Method offsetGetter = DebuggerGuard.class
                    .getMethod(StringCipher.decodeTextWithPair("", 'G', '\u00e1', '\u0001'));
            Object[] offsetArgs = new Object[0];
            Object offsetResult;
            try {
                offsetResult = offsetGetter.invoke(null, offsetArgs);
            } catch (InvocationTargetException invocation) {
                throw invocation.getCause();
            }
            int offset = (Integer) offsetResult;
            int check = (DebuggerGuard.value + seed) * DebuggerGuard.value % period;
            Method expectedGetter = DebuggerGuard.class
                    .getMethod(StringCipher.decodeText("", '\u00bc', '\u0005'));
            Object[] expectedArgs = new Object[0];
            Object expected;
            try {
                expected = expectedGetter.invoke(null, expectedArgs);
            } catch (InvocationTargetException invocation) {
                throw invocation.getCause();
            }
            if (check != ((Integer) expected).intValue()) {
                int unusedProduct = (-5 - 69) * -111;
                Method valueGetter = DebuggerGuard.class
                        .getMethod(StringCipher.decodeText("", '\u0005', '\u0004'));
                Object[] valueArgs = new Object[0];
                Object newValue;
                try {
                    newValue = valueGetter.invoke(null, valueArgs);
                } catch (InvocationTargetException invocation) {
                    throw invocation.getCause();
                }
                DebuggerGuard.value = (Integer) newValue;
                Method seedGetter = DebuggerGuard.class
                        .getMethod(StringCipher.decodeText("", '\u000b', '\0'));
                Object[] seedArgs = new Object[0];
                Object newSeed;
                try {
                    newSeed = seedGetter.invoke(null, seedArgs);
                } catch (InvocationTargetException invocation) {
                    throw invocation.getCause();
                }
                seed = (Integer) newSeed;
            }
            int secondCheck = (current + offset) * DebuggerGuard.value % period;
            Method secondExpectedGetter = DebuggerGuard.class
                    .getMethod(StringCipher.decodeTextWithPair("", '\u00de', '\u00fc', '\u0001'));
            Object[] secondExpectedArgs = new Object[0];
            Object secondExpected;
            try {
                secondExpected = secondExpectedGetter.invoke(null, secondExpectedArgs);
            } catch (InvocationTargetException invocation) {
                throw invocation.getCause();
            }
            if (secondCheck != ((Integer) secondExpected).intValue()) {
                int unusedSum = 1 + 2;
                DebuggerGuard.value = 45;
                Method periodGetter = DebuggerGuard.class
                        .getMethod(StringCipher.decodeText("", 'k', '\u0001'));
                Object[] periodArgs = new Object[0];
                Object newPeriod;
                try {
                    newPeriod = periodGetter.invoke(null, periodArgs);
                } catch (InvocationTargetException invocation) {
                    throw invocation.getCause();
                }
                period = (Integer) newPeriod;
            }
            return;
        }
    }

    public static int b043Fпп043F043Fп() {
        return 0;
    }

    public static int bппп043F043Fп() {
        return 1;
    }

    public static int b043F043F043Fп043Fп() {
        return 24;
    }

    private static void bпп043F043F043Fп() throws Throwable {
        b043F043Fп043F043Fп();
        int current = DebuggerGuard.value;
        Method offsetGetter = DebuggerGuard.class
                .getMethod(StringCipher.decodeText("", '\u00db', '\u0004'));
        Object[] offsetArgs = new Object[0];
        Object offset;
        try {
            offset = offsetGetter.invoke(null, offsetArgs);
        } catch (InvocationTargetException invocation) {
            throw invocation.getCause();
        }
        switch (current * (current + ((Integer) offset).intValue()) % period) {
            case 0:
                break;
            default:
                {
                    int unusedProduct = (78 - 72) * -85;
                    DebuggerGuard.value = 58;
                    int updated = DebuggerGuard.value;
                    switch (updated * (updated + seed) % period) {
                        case 0:
                            break;
                        default:
                            {
                                int unusedInner = (-2 + 80) * -30;
                                Method valueGetter = DebuggerGuard.class
                                        .getMethod(StringCipher.decodeTextWithPair("", 'Z', '\u00af', '\u0002'));
                                Object[] valueArgs = new Object[0];
                                Object newValue;
                                try {
                                    newValue = valueGetter.invoke(null, valueArgs);
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getCause();
                                }
                                DebuggerGuard.value = (Integer) newValue;
                                flag = 30;
                                break;
                            }
                    }
                    seed = 38;
                    if ((DebuggerGuard.value + seed) * DebuggerGuard.value % period != flag) {
                        int unusedCheck = (-100 + 11) * 45;
                        DebuggerGuard.value = 68;
                        flag = 16;
                    }
                    break;
                }
        }
    }

    private static void b043F043Fп043F043Fп() {}

    public static void bп043Fп043F043Fп() {
        try {
            int dividend = 5;
            int divisor = 0;
            int negativeSize = -1;
            int secondNegativeSize = -1;
            String missing = null;
            int unusedCounter = 0;
            Method debugCheck = Debug.class
                    .getMethod(StringCipher.decodeText("", '\u00de', '\u0004'));
            Object[] debugArgs = new Object[0];
            Object debugResult;
            try {
                debugResult = debugCheck.invoke(null, debugArgs);
            } catch (InvocationTargetException invocation) {
                throw invocation.getCause();
            }
            boolean debugState = (Boolean) debugResult;
            // control flow below relies on deliberately thrown exceptions
            try {
                while (true) {
                    int[] probe = new int[negativeSize];
                }
            } catch (Exception sizeError) {
                value = 55;
                try {
                    while (true) {
                        dividend /= divisor;
                    }
                } catch (Exception divisionError) {
                    value = 75;
                    if (debugState) {
                        Method hook = DebuggerGuard.class
                                .getDeclaredMethod(StringCipher.decodeTextWithPair("", 'C', 'Y', '\u0002'));
                        Object[] hookArgs = new Object[0];
                        try {
                            hook.invoke(null, hookArgs);
                        } catch (InvocationTargetException invocation) {
                            throw invocation.getCause();
                        }
                        while (true) {
                            Method baseGetter = DebuggerGuard.class
                                    .getMethod(StringCipher.decodeTextWithPair("", '\u000e', '5', '\u0002'));
                            Object[] baseArgs = new Object[0];
                            Object base;
                            try {
                                base = baseGetter.invoke(null, baseArgs);
                            } catch (InvocationTargetException invocation) {
                                throw invocation.getCause();
                            }
                            int sum = ((Integer) base).intValue() + seed;
                            Method factorGetter = DebuggerGuard.class
                                    .getMethod(StringCipher.decodeText("", '\u00c6', '\u0004'));
                            Object[] factorArgs = new Object[0];
                            Object factor;
                            try {
                                factor = factorGetter.invoke(null, factorArgs);
                            } catch (InvocationTargetException invocation) {
                                throw invocation.getCause();
                            }
                            if (sum * ((Integer) factor).intValue() % period != flag) {
                                int unusedProduct = (-117 - 24) * 38;
                                value = 2;
                                Method flagGetter = DebuggerGuard.class
                                        .getMethod(StringCipher.decodeText("", '\u00a7', '\u0005'));
                                Object[] flagArgs = new Object[0];
                                Object newFlag;
                                try {
                                    newFlag = flagGetter.invoke(null, flagArgs);
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getCause();
                                }
                                flag = (Integer) newFlag;
                            }
                            try {
                                missing.length();
                            } catch (Exception nullError) {
                                Method valueGetter = DebuggerGuard.class
                                        .getMethod(StringCipher.decodeTextWithPair("", '2', '\u001c', '\u0003'));
                                Object[] valueArgs = new Object[0];
                                Object newValue;
                                try {
                                    newValue = valueGetter.invoke(null, valueArgs);
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getCause();
                                }
                                value = (Integer) newValue;
                                try {
                                    while (true) {
                                        int[] probe = new int[secondNegativeSize];
                                    }
                                } catch (Exception secondSizeError) {
                                    Method resetGetter = DebuggerGuard.class
                                            .getMethod(StringCipher.decodeText("", '\r', '\u0002'));
                                    Object[] resetArgs = new Object[0];
                                    Object resetValue;
                                    try {
                                        resetValue = resetGetter.invoke(null, resetArgs);
                                    } catch (InvocationTargetException invocation) {
                                        throw invocation.getCause();
                                    }
                                    value = (Integer) resetValue;
                                    try {
                                        while (true) {
                                            missing.length();
                                        }
                                    } catch (Exception repeatNullError) {
                                        value = 71;
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    Method fallback = DebuggerGuard.class
                            .getDeclaredMethod(StringCipher.decodeText("", '\u00f3', '\u0004'));
                    Object[] fallbackArgs = new Object[0];
                    try {
                        fallback.invoke(null, fallbackArgs);
                        return;
                    } catch (InvocationTargetException invocation) {
                        throw invocation.getCause();
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
