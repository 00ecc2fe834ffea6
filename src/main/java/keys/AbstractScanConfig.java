/*
 * Keeps a listener list for subclasses, which call notifyConfigurationChanged after each setting
 * change.
 */
package keys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of a scan configuration: tells its listeners when a setting changed, so that a running
 * scan can restart with it.
 */
public abstract class AbstractScanConfig {

    public interface ConfigurationListener {
        void onConfigurationChanged();
    }

    /**
     * Copy-on-write lets a listener add or remove itself during a notification; the loop runs over
     * the list as it was when it began.
     */
    private final List<ConfigurationListener> listeners = new CopyOnWriteArrayList<>();

    public void addConfigurationListener(ConfigurationListener listener) {
        listeners.add(listener);
    }

    public void removeConfigurationListener(ConfigurationListener listener) {
        listeners.remove(listener);
    }

    protected void notifyConfigurationChanged() {
        for (ConfigurationListener listener : listeners) {
            listener.onConfigurationChanged();
        }
    }
}
