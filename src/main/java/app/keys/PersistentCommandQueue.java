/*
 * Stores at most one pending HTTP request (body, URL and method) in private shared preferences so
 * that it survives restarts, and exposes it through the Queue interface. Nothing is cached in
 * memory: each call reads the preferences again, and size, peek and iterator all depend on whether
 * the command entry exists.
 */
package app.keys;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

public class PersistentCommandQueue extends AbstractQueue<PendingRequest> implements Queue<PendingRequest> {

    private final Context context;

    public static final String KEY_COMMAND = "outgoing.command";
    public static final String KEY_URL = "outgoing.url";
    public static final String KEY_HTTP_METHOD = "outgoing.httpMethod";

    public static final String PREFS_NAME = "";

    public PersistentCommandQueue(Context context) {
        this.context = context;
    }

    @Override
    public Iterator<PendingRequest> iterator() {
        if (isEmpty()) {
            return Collections.<PendingRequest>emptyList().iterator();
        } else {
            // Yields the single stored request, since the queue never holds more than one.
            return Arrays.asList(peek()).iterator();
        }
    }

    @Override
    public int size() {
        String s = getPreferences().getString(KEY_COMMAND, null);
        return s == null ? 0 : 1;
    }

    @Override
    public boolean offer(PendingRequest record) {
        if (record == null) {
            throw new IllegalArgumentException("Command sequence can not be null");
        }
        // A second request is refused rather than replacing the stored one, so the capacity is
        // one.
        if (!isEmpty()) return false;
        // commit writes synchronously, so the request is persisted before offer returns true.
        getPreferences().edit()
                .putString(KEY_COMMAND, record.getBody())
                .putString(KEY_URL, record.getUrl())
                .putString(KEY_HTTP_METHOD, record.getMethod().toString())
                .commit();
        return true;
    }

    @Override
    public PendingRequest poll() {
        PendingRequest commandSequence = peek();
        if (commandSequence != null) {
            // Removes the command and URL entries; once the command is gone, peek and size report
            // the queue as empty.
            getPreferences().edit()
                    .remove(KEY_COMMAND)
                    .remove(KEY_URL)
                    .commit();
        }
        return commandSequence;
    }

    @Override
    public PendingRequest peek() {
        String command = getPreferences().getString(KEY_COMMAND, null);
        String url = getPreferences().getString(KEY_URL, null);
        String httpMethod = getPreferences().getString(KEY_HTTP_METHOD, null);
        if (command != null) {
            // The method name written by offer through toString is converted back here with
            // fromName.
            return new PendingRequest(url, command, HttpClient.HttpMethod.fromName(httpMethod));
        } else {
            return null;
        }
    }

    @Override
    public void clear() {
        // Clears every entry in this preferences file, not only the three keys used here.
        getPreferences().edit().clear().commit();
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
