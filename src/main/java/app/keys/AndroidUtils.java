/*
 * Has only a private constructor, so no instance can ever be created.
 */
package app.keys;

/**
 * Device checks that PersonalizationStore runs, looked up by a hidden name. The name stays
 * hidden, so no check is written here, and the lookup fails (see README).
 */
public final class AndroidUtils {

    private AndroidUtils() {
    }
}
