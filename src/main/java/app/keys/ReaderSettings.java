/*
 * Declares the device facts and stored values that the reader code reads and writes: OS, SDK and
 * hardware details, BLE, NFC and HCE state, root detection, and persisted items. These include a
 * checksum, the last invitation code, per-key sync times, the environment, an access token and a
 * migration flag.
 */
package app.keys;

public interface ReaderSettings {

    String getOsVersion();

    String getSdkVersion();

    boolean isBleSupported();

    boolean hasHceFeature();

    String getOpenMobileApiVersion();

    String getDeviceManufacturer();

    String getDeviceModel();

    String getSimOperatorName();

    /**
     * Set and read in pairs with getChecksum.
     */
    void setChecksum(long checksum);

    long getChecksum();

    String getCipherMode();

    void detectRoot();

    boolean isRootDetected();

    boolean isNfcAdapterEnabled();

    boolean isHceServiceEnabled();

    void setLastInvitationCode(String invitationCode);

    String getLastInvitationCode();

    /**
     * A timestamp kept per key; setLastSyncTime writes the value this returns.
     */
    long getLastSyncTime(String key);

    void setLastSyncTime(String key, long timestamp);

    String getLastEnvironment();

    void setLastEnvironment(String environment);

    String getAccessToken();

    String createAccessToken();

    boolean isMigrationNeeded();

    void setMigrationNeeded(boolean migrationNeeded);

    long getUptime();
}
