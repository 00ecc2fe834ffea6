package app.keys;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;

import java.util.UUID;

/**
 * Groups a reader's service UUID, advertisement, label and optional transmit power. Some getters
 * delegate to the advertisement.
 */
public class ReaderInfo {
    private final UUID serviceUuid;
    private final AdvertisementPacket advertisement;
    private final String label;
    /**
     * txPower may be null when no transmit power is known.
     */
    private final Integer txPower;

    public ReaderInfo(UUID serviceUuid, AdvertisementPacket advertisement, String label, Integer txPower) {
        this.serviceUuid = serviceUuid;
        this.advertisement = advertisement;
        this.label = label;
        this.txPower = txPower;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public AdvertisementPacket getAdvertisement() {
        return advertisement;
    }

    /**
     * Throws if advertisement is null.
     */
    public ProtocolVersion profileVersion() {
        return advertisement.getProtocolVersion();
    }

    public boolean supportsOpeningType(OpeningType openingType) {
        return advertisement.supportsOpeningType(openingType);
    }

    /**
     * The advertisement carries no NFC preference, so no reader prefers NFC tap.
     */
    public boolean isNfcTapPreferred() {
        return false;
    }

    public RssiConfiguration getRssiConfiguration() {
        return advertisement.getRssiConfiguration();
    }

    public String getLabel() {
        return label;
    }

    public Integer getTxPower() {
        return txPower;
    }
}
