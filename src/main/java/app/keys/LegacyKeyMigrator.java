/*
 * A precondition that moves stored card state to key store encryption before a session.
 */
package app.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * From API 23 the card's stored state is encrypted with a key of the Android key store; before,
 * with the key derived from the device (SessionCipher). State that is stored while the key store
 * has no key yet was written the old way, and is encrypted again with the key store.
 */
public class LegacyKeyMigrator implements Precondition {

    private final Context context;

    public LegacyKeyMigrator(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSatisfied() {
        // Before API 23 there is nothing to migrate, so the check passes without opening the
        // preferences.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        SharedPreferences preferences = new SecureElementProvider(context).openPreferences(context);
        KeystoreEncryptor keystore = new KeystoreEncryptor(preferences);
        // Empty preferences have nothing to re-encrypt, and an existing DEFAULT key means the
        // state is already wrapped by the key store, so both cases pass.
        if (preferences.getAll().isEmpty() || keystore.hasKey(KeyAliasHelper.AliasKind.DEFAULT.name())) {
            return true;
        }
        // The check's result is whatever reencryptPreferences reports.
        return PreferencesRewrapper.reencryptPreferences(new SessionCipher(new SeedKeyDeriver(context)), keystore, preferences);
    }
}
