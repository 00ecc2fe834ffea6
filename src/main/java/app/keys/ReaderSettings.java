package app.keys;

public interface ReaderSettings {

    String getDeviceId();

    String getDeviceModel();

    boolean isBleEnabled();

    boolean isNfcEnabled();

    String getReaderName();

    String getReaderAddress();

    String getAppVersion();

    String getSessionToken();

    /**
     * Set and read in pairs with getLastSeen.
     */
    void setLastSeen(long lastSeen);

    long getLastSeen();

    String getCertificate();

    void clearSession();

    boolean isRegistered();

    boolean isLocked();

    boolean isUpdateRequired();

    void setDeviceId(String Id);

    String getUserId();

    /**
     * A timestamp kept per key; setTimestampFor writes the value this returns.
     */
    long getTimestampFor(String key);

    void setTimestampFor(String key, long timestamp);

    String getKeyId();

    void setKeyId(String keyId);

    String getRegion();

    String getLocale();

    boolean isDebug();

    void setDebug(boolean debug);

    long getUptime();
}
