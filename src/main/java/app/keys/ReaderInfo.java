package app.keys;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;

import java.util.UUID;

/**
 * Groups a reader's service UUID, scan settings, label and optional transmit power. Some getters
 * delegate to the scan settings.
 */
public class ReaderInfo {
    private final UUID serviceUuid;
    private final AdvertisementPacket scanSettings;
    private final String label;
    /**
     * txPower may be null when no transmit power is known.
     */
    private final Integer txPower;

    public ReaderInfo(UUID serviceUuid, AdvertisementPacket scanSettings, String label, Integer txPower) {
        this.serviceUuid = serviceUuid;
        this.scanSettings = scanSettings;
        this.label = label;
        this.txPower = txPower;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public AdvertisementPacket getScanSettings() {
        return scanSettings;
    }

    /**
     * Throws if scanSettings is null.
     */
    public ProtocolVersion profileVersion() {
        return scanSettings.getProtocolVersion();
    }

    public boolean supportsOpeningType(OpeningType openingType) {
        return scanSettings.supportsOpeningType(openingType);
    }

    /**
     * The advertisement carries no NFC preference, so no reader prefers NFC tap.
     */
    public boolean isNfcTapPreferred() {
        return false;
    }

    public RssiConfiguration getRssiConfiguration() {
        return scanSettings.getRssiConfiguration();
    }

    public String getLabel() {
        return label;
    }

    public Integer getTxPower() {
        return txPower;
    }
}
