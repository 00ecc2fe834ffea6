/*
 * Supplies device, OS and SDK facts for the reader settings interface, and keeps SDK state
 * (checksum, last invitation code, per-key sync times, environment, access token, migration flag)
 * in one private shared-preferences file. Every persisted getter and setter reopens that file
 * through getPreferences(), and each setter commits synchronously. The constructor first copies
 * values left in two older preference files into the current one and deletes those files, then
 * runs root detection. Root state lives in FeatureFlags.enabled, not in the instance.
 */
package app.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import java.io.File;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device and SDK properties, partly stored in shared preferences.
 */
public class DeviceProperties implements ReaderSettings {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceProperties.class);

    /**
     * Key and older file name for the HCE usage flag; in this class the key is used only when
     * migrating from that older file.
     */
    public static final String KEY_USES_HCE = "usesHce";
    public static final String LEGACY_USES_HCE_PREFS = "propertiesUsesHce";

    /**
     * Key and older file name for the stored checksum; getChecksum() falls back to -1 when the key
     * is absent.
     */
    public static final String KEY_CHECKSUM = "checksum";
    public static final String LEGACY_CHECKSUM_PREFS = "propertiesChecksum";

    public static final String CIPHER_MODE = "GCM";

    public static final String UNKNOWN_VALUE = "UNKNOWN";
    public static final String PREFS_NAME = "mobileKeysProperties";
    public static final String KEY_LAST_INVITATION_CODE = "lastInvitationCode";
    public static final String KEY_LAST_SYNC_TIME = "lastSyncTime";
    public static final String KEY_LAST_ENVIRONMENT = "lastEnvironment";
    public static final String KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String KEY_MIGRATION_NEEDED = "migrationNeeded";

    /**
     * Static, so every instance in the process shares the migration check.
     */
    private static boolean initialized;

    private final Context context;
    /**
     * Set when the object is created, before the constructor body runs; getUptime() measures from
     * here.
     */
    private long createdAt = SystemClock.elapsedRealtime();

    public DeviceProperties(Context context) {
        this.context = context;

        // Copy values from the older preference files into the current one
        if (!initialized) {
            migrateLegacyPrefs();
        }

        // Runs on every construction; once the flag is on, later calls skip the rooted-device
        // check.
        detectRoot();
    }

    //
    // ReaderSettings
    //

    @Override
    public String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    @Override
    public String getSdkVersion() {
        return "6.7.2.386";
    }

    @Override
    public boolean isBleSupported() {
        return BleSupportHelper.supportsBle(context);
    }

    @Override
    public boolean hasHceFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    @Override
    public String getOpenMobileApiVersion() {
        try {
            // Returns the versionName of the installed package with that name; when the package is
            // absent, NameNotFoundException maps to UNKNOWN.
            return context.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return UNKNOWN_VALUE;
        }
    }

    @Override
    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getSimOperatorName() {
        // SIM operator name, or UNKNOWN when there is none
        TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns UNKNOWN when the telephony service is unavailable or the operator name is empty.
        return t != null && !t.getSimOperatorName().isEmpty() ? t.getSimOperatorName() : UNKNOWN_VALUE;
    }

    @Override
    public void setChecksum(long checksum) {
        // commit() writes synchronously before returning, unlike apply().
        getPreferences().edit().putLong(KEY_CHECKSUM, checksum).commit();
    }

    @Override
    public long getChecksum() {
        // -1 means not set; for example, a fresh install with no migrated checksum reads -1.
        return getPreferences().getLong(KEY_CHECKSUM, -1);
    }

    @Override
    public String getCipherMode() {
        return CIPHER_MODE;
    }

    @Override
    public void detectRoot() {
        // Checks the device only while the flag is off; nothing in this class turns it off again.
        if (!FeatureFlags.enabled && RootDetector.isDeviceRooted(context)) {
            FeatureFlags.enable();
        }
    }

    @Override
    public boolean isRootDetected() {
        return FeatureFlags.enabled;
    }

    @Override
    public boolean isNfcAdapterEnabled() {
        // Stays false when the NFC service or its default adapter is missing, or when the adapter
        // is switched off.
        boolean nfcAdapterOn = false;

        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);

        if (nfcManager != null) {
            NfcAdapter adapter = nfcManager.getDefaultAdapter();

            if (adapter != null && adapter.isEnabled()) {
                nfcAdapterOn = true;
            }
        }

        return nfcAdapterOn;
    }

    @Override
    public boolean isHceServiceEnabled() {
        return AndroidComponentUtil.isComponentEnabled(context, HceService.class);
    }

    @Override
    public void setLastInvitationCode(String invitationCode) {
        getPreferences().edit().putString(KEY_LAST_INVITATION_CODE, invitationCode).commit();
    }

    @Override
    public String getLastInvitationCode() {
        return getPreferences().getString(KEY_LAST_INVITATION_CODE, null);
    }

    @Override
    public long getLastSyncTime(String keyId) {
        // Returns -1 when no sync time has been stored for this key.
        return getPreferences().getLong(lastSyncKey(keyId), -1);
    }

    @Override
    public void setLastSyncTime(String keyId, long timestamp) {
        getPreferences().edit().putLong(lastSyncKey(keyId), timestamp).commit();
    }

    @Override
    public String getLastEnvironment() {
        return getPreferences().getString(KEY_LAST_ENVIRONMENT, null);
    }

    @Override
    public void setLastEnvironment(String environment) {
        getPreferences().edit().putString(KEY_LAST_ENVIRONMENT, environment).commit();
    }

    @Override
    public String getAccessToken() {
        // Returns null until createAccessToken() has run.
        return getPreferences().getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * Each call creates and stores a new random UUID, replacing the one getAccessToken() returns; it
     * never reuses an existing value.
     */
    @Override
    public String createAccessToken() {
        String accessToken = UUID.randomUUID().toString();
        getPreferences().edit().putString(KEY_ACCESS_TOKEN, accessToken).commit();
        return accessToken;
    }

    @Override
    public boolean isMigrationNeeded() {
        return getPreferences().getBoolean(KEY_MIGRATION_NEEDED, false);
    }

    @Override
    public void setMigrationNeeded(boolean migrationNeeded) {
        getPreferences().edit().putBoolean(KEY_MIGRATION_NEEDED, migrationNeeded).commit();
    }

    @Override
    public long getUptime() {
        // Milliseconds since this instance was created, on the boot-relative clock that keeps
        // counting during deep sleep.
        return SystemClock.elapsedRealtime() - createdAt;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Opens the same file without building an instance, so neither migration nor root detection
     * runs.
     */
    public static SharedPreferences openPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String lastSyncKey(String keyId) {
        // Builds a per-key entry: keyId "k1" gives "k1_lastSyncTime", and a null keyId gives
        // "null_lastSyncTime".
        return keyId + "_" + KEY_LAST_SYNC_TIME;
    }

    private void migrateLegacyPrefs() {
        // Acts only while the older file still holds the key, so after the copy and clear a later
        // check finds nothing to move.
        if (context.getSharedPreferences(LEGACY_USES_HCE_PREFS, Context.MODE_PRIVATE).contains(KEY_USES_HCE)) {
            // Restore HCE usage property
            boolean useHce = context.getSharedPreferences(LEGACY_USES_HCE_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_USES_HCE, false);
            // The value is written to the current file before the old file is cleared, so it is
            // not lost between the two steps.
            getPreferences().edit().putBoolean(KEY_USES_HCE, useHce).commit();
            // Delete legacy properties
            context.getSharedPreferences(LEGACY_USES_HCE_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
            deleteLegacyPrefsFile(LEGACY_USES_HCE_PREFS);
        }
        // Same copy, clear and delete sequence for the checksum; the -1 default is never reached
        // because the key is known to exist.
        if (context.getSharedPreferences(LEGACY_CHECKSUM_PREFS, Context.MODE_PRIVATE).contains(KEY_CHECKSUM)) {
            // Restore checksum property
            long checksum = context.getSharedPreferences(LEGACY_CHECKSUM_PREFS, Context.MODE_PRIVATE).getLong(KEY_CHECKSUM, -1);
            getPreferences().edit().putLong(KEY_CHECKSUM, checksum).commit();
            // Delete legacy properties
            context.getSharedPreferences(LEGACY_CHECKSUM_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
            deleteLegacyPrefsFile(LEGACY_CHECKSUM_PREFS);
        }

    }

    private void deleteLegacyPrefsFile(String legacyPrefs) {
        // Delete legacy properties file
        File path = new File(context.getFilesDir().getParent() + File.separator + "shared_prefs", legacyPrefs + ".xml");
        if (path.exists() && !path.delete()) {
            path.getAbsolutePath();
        }
    }
}
