/*
 * Caches the mobile key list and endpoint info fetched from the base implementation, and tells
 * registered listeners when a secure element change shows that either has changed. The caches are
 * filled lazily on first read and refreshed in onSecureElementChange. Reads and refreshes share
 * the object's monitor, while the listener set has its own lock. Listener callbacks run on the
 * supplied executor, not on the thread that detected the change. Preference changes to sync-time
 * keys update the cached endpoint info in place.
 */
package app.keys;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysListener;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;

import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileKeysManager extends MobileKeysImpl implements OnSharedPreferenceChangeListener, SecureElementListener {

    private static final Logger LOG = LoggerFactory.getLogger(MobileKeysManager.class);

    /**
     * Guarded by its own monitor rather than the object lock used for the caches, so adding or
     * removing a listener does not wait for a cache refresh.
     */
    private final Set<MobileKeysListener> listeners = new HashSet<>();
    private final ReaderSettings settings;
    private final Executor executor;

    /**
     * Null means not yet fetched or the last refresh failed; in either case the next
     * listMobileKeys call fetches again.
     */
    private List<MobileKey> mobileKeys;
    private EndpointInfo endpointInfo;

    public MobileKeysManager(SeosSessionManager sessionManager,
                             TaskScheduler taskScheduler,
                             ApiConfiguration config,
                             Queue<PendingRequest> credentialQueue,
                             CardEventListener cardEventListener,
                             ReaderSettings settings,
                             ConnectionGate connectionGate,
                             SessionFactory sessionFactory,
                             SessionKeyLister sessionKeyLister,
                             EndpointInfoProvider endpointInfoProvider,
                             Executor executor,
                             EnvironmentRestClient environmentRestClient) {
        super(sessionManager, taskScheduler, config, credentialQueue,
                cardEventListener, settings, connectionGate, sessionFactory,
                sessionKeyLister, endpointInfoProvider, environmentRestClient);
        this.settings = settings;
        this.executor = executor;
    }

    @Override
    public synchronized List<MobileKey> listMobileKeys() throws MobileKeysException {
        // The first call, or the first call after a failed refresh cleared the cache, goes to the
        // base class; later calls return the same list object until onSecureElementChange replaces
        // it.
        if (mobileKeys == null) {
            mobileKeys = super.listMobileKeys();
        }

        return mobileKeys;
    }

    @Override
    public synchronized EndpointInfo getEndpointInfo() throws MobileKeysException {
        if (endpointInfo == null) {
            endpointInfo = super.getEndpointInfo();
        }

        return endpointInfo;
    }

    @Override
    public void addListener(MobileKeysListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(MobileKeysListener mobileKeysListener) {
        synchronized (listeners) {
            listeners.remove(mobileKeysListener);
        }
    }

    @Override
    public synchronized void onSecureElementChange() {
        // Flags are OR-ed together, so when both have changed one notification carries
        // ENDPOINT_INFO | KEYS_CHANGED.
        int flags = MobileKeysListener.NONE;
        try {
            if (endpointInfoChanged()) {
                // endpoint info changed
                flags |= MobileKeysListener.ENDPOINT_INFO;
            }
            if (mobileKeysChanged()) {
                // mobile keys changed
                flags |= MobileKeysListener.KEYS_CHANGED;
            }
        } finally {
            // Notification sits in finally so a change found by the first check is still reported
            // if the second one throws; nothing is sent when neither changed.
            if (flags != MobileKeysListener.NONE) {
                notifyListeners(flags);
            }
        }
    }

    /**
     * Only keys ending in "lastSyncTime" update the cached endpoint's sync time, and a Seos id of
     * "0" is skipped. A null key (the whole file cleared) changes nothing.
     */
    @Override /* OnSharedPreferenceChangeListener */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key != null && key.endsWith("lastSyncTime")) {
            // The field is read once into a local because this method is not synchronized and a
            // concurrent refresh may set the field to null between the check and the use.
            EndpointInfo info = this.endpointInfo;
            if (info != null && !"0".equals(info.getSeosId())) {
                info.setLastServerSyncTime(settings.getLastSyncTime(info.getSeosId()));
            }
        }
    }

    private void notifyListeners(final int flags) {
        class ListenerNotifier implements Runnable {
            @Override public void run() {
                synchronized (listeners) {
                    // The live set is iterated under its lock when the executor runs the task, not
                    // when notifyListeners is called, so a listener added in between is also
                    // notified; other threads adding or removing listeners block until the loop
                    // ends.
                    for (MobileKeysListener listener : listeners) {
                        listener.onMobileKeysChanged(flags);
                    }
                }
            }
        }

        executor.execute(new ListenerNotifier());
    }

    private boolean endpointInfoChanged() {
        try {
            // A change is reported only when the fresh info is non-null and differs from the old
            // value; for example, an old null and a new non-null value count as changed, while a
            // fresh null does not.
            EndpointInfo copy = endpointInfo;
            endpointInfo = super.getEndpointInfo();
            if (endpointInfo != null && !endpointInfo.equals(copy)) {
                return true;
            }
        } catch (Exception ignored) {
            // On failure the cache is cleared so the next getEndpointInfo fetches again, and no
            // change is reported.
            endpointInfo = null;
        }
        return false;
    }

    private boolean mobileKeysChanged() {
        try {
            List<MobileKey> copy = mobileKeys;
            mobileKeys = super.listMobileKeys();
            // List.equals treats the same keys in the same order as unchanged, and a null previous
            // cache always counts as changed; a null result from the base class throws here and
            // falls into the catch, which clears the cache.
            if (!mobileKeys.equals(copy)) {
                return true;
            }
        } catch (Exception ignored) {
            mobileKeys = null;
        }
        return false;
    }
}
