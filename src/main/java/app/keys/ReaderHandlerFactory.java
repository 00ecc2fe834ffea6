/*
 * Builds PreconditionChecker instances from fixed lists of steps. createEmptySession combines
 * three context-based steps with a null callback. createSession uses only an EndpointValidator
 * over the given settings and passes the callback through; it ignores the HTTP client, session
 * context, request queue and properties.
 */
package app.keys;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;

public class ReaderHandlerFactory extends SessionFactory {

    private final Context context;

    public ReaderHandlerFactory(Context context) {
        this.context = context;
    }

    @Override
    public PreconditionChecker createEmptySession() {
        return new PreconditionChecker(Arrays.asList(
                new EncryptedPreferences(context),
                new PreferencesKeyStoreMigrator(context),
                new LegacyKeyMigrator(context)), null);
    }

    @Override
    public PreconditionChecker createSession(MobileKeysCallback callback, HttpClient httpClient, SessionContext sessionContext, ReaderSettings settings, Queue<PendingRequest> engine, List<ApplicationProperty> properties) {
        return new PreconditionChecker(Arrays.asList(
                new EndpointValidator(settings)), callback);
    }
}
