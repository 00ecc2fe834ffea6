package app.keys;

/**
 * Global switch for feature flags, off by default.
 */
public class FeatureFlags {
    public static boolean enabled = false;

    private FeatureFlags() {}

    /**
     * Turns the feature flags on.
     */
    public static void enable() {
        enabled = true;
    }
}
