package app.keys;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

public class PersistentCommandQueue extends AbstractQueue<CredentialRecord> implements Queue<CredentialRecord> {

    private final Context context;

    public static final String KEY_COMMAND = "outgoing.command";
    public static final String KEY_URL = "outgoing.url";
    public static final String KEY_HTTP_METHOD = "outgoing.httpMethod";

    public static final String PREFS_NAME = "";

    public PersistentCommandQueue(Context context) {
        this.context = context;
    }

    @Override
    public Iterator<CredentialRecord> iterator() {
        if (isEmpty()) {
            return Collections.<CredentialRecord>emptyList().iterator();
        } else {
            return Arrays.asList(peek()).iterator();
        }
    }

    @Override
    public int size() {
        String s = getPreferences().getString(KEY_COMMAND, null);
        return s == null ? 0 : 1;
    }

    @Override
    public boolean offer(CredentialRecord commandSequenceId) {
        if (commandSequenceId == null) {
            throw new IllegalArgumentException("Command sequence can not be null");
        }
        if (!isEmpty()) return false;
        getPreferences().edit()
                .putString(KEY_COMMAND, commandSequenceId.getLabel())
                .putString(KEY_URL, commandSequenceId.getServiceId())
                .putString(KEY_HTTP_METHOD, commandSequenceId.getKind().toString())
                .commit();
        return true;
    }

    @Override
    public CredentialRecord poll() {
        CredentialRecord commandSequence = peek();
        if (commandSequence != null) {
            getPreferences().edit()
                    .remove(KEY_COMMAND)
                    .remove(KEY_URL)
                    .commit();
        }
        return commandSequence;
    }

    @Override
    public CredentialRecord peek() {
        String deviceName = getPreferences().getString(KEY_COMMAND, null);
        String label = getPreferences().getString(KEY_URL, null);
        String httpKeyKind = getPreferences().getString(KEY_HTTP_METHOD, null);
        if (deviceName != null) {
            return new CredentialRecord(label, deviceName, HttpClient.HttpMethod.fromName(httpKeyKind));
        } else {
            return null;
        }
    }

    @Override
    public void clear() {
        getPreferences().edit().clear().commit();
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, 0);
    }
}
