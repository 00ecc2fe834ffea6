/*
 * Decides which Seos opening modes the device can use by combining local BLE and NFC hardware
 * checks with per-model statistics. create fetches those statistics from a server URL extended
 * with the device's manufacturer, model and OS release. createWithoutServer instead uses built-in
 * statistics with an empty map and normal RSSI sensitivity. The query methods then combine
 * hardware support with what the statistics report.
 */
package app.keys;

import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.internal.statistics.ThunderhoofStatistics;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SeosDeviceEligibility implements DeviceEligibility {

    private static final String STATISTICS_CONTENT_TYPE = "application/vnd.assaabloy.seos-mobile-services.mobile-statistics-1.0+json";
    private static final int STATISTICS_TIMEOUT_MS = 1000;
    private static final ThunderhoofStatistics DEFAULT_STATISTICS =
            new ThunderhoofStatistics(Collections.emptyMap(), RssiSensitivity.NORMAL.name());

    private final ThunderhoofStatistics statistics;
    private final boolean bleSupported;
    private final boolean nfcSupported;

    private SeosDeviceEligibility(ThunderhoofStatistics statistics, boolean bleSupported, boolean nfcSupported) {
        this.statistics = statistics;
        this.bleSupported = bleSupported;
        this.nfcSupported = nfcSupported;
    }

    public static DeviceEligibility create(Context context) throws DeviceEligibilityException {
        // The same one-second limit applies to connecting, reading and writing, and this client
        // pins the hosts of the transport environments.
        HttpClient httpClient = new EnvironmentRestClient(STATISTICS_TIMEOUT_MS, STATISTICS_TIMEOUT_MS, STATISTICS_TIMEOUT_MS);
        return loadFromServer(context, httpClient, StatisticsUrl.getStatisticsUrl(context));
    }

    public static DeviceEligibility createWithoutServer(Context context) {
        boolean bleSupported = BleSupportHelper.supportsBle(context);
        boolean nfcSupported = NfcSupportHelper.supportsNfc(context);
        return new SeosDeviceEligibility(DEFAULT_STATISTICS, bleSupported, nfcSupported);
    }

    public static DeviceEligibility loadFromServer(Context context, HttpClient httpClient, String statisticsUrl) throws DeviceEligibilityException {
        boolean bleSupported = BleSupportHelper.supportsBle(context);
        boolean nfcSupported = NfcSupportHelper.supportsNfc(context);

        final HttpResponse response;
        try {
            URL url = new URL(statisticsUrl);
            // Rebuilds the URL keeping only the scheme, host, port and path, with the device
            // suffix appended to the path, so user info, query and fragment are dropped. The URI
            // constructor percent-encodes characters such as spaces in the model name.
            URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + deviceInfoSuffix(), null, null);
            response = httpClient.execute(uri.toURL().toExternalForm(), STATISTICS_CONTENT_TYPE, null, HttpClient.HttpMethod.GET);
        } catch (Exception e) {
            throw new DeviceEligibilityException("Failed to load device info", e);
        }

        // Any non-success status is reported with its status code and body; there is no fallback
        // to the default statistics.
        if (response.isSuccess()) {
            ThunderhoofStatistics statistics = ThunderhoofStatistics.fromJson(response.getBody());
            return new SeosDeviceEligibility(statistics, bleSupported, nfcSupported);
        } else {
            throw new DeviceEligibilityException("Failed to load device info, status: " + response.getStatusCode() + ", body: " + response.getBody());
        }
    }

    @Override
    public final RssiSensitivity recommendedRssiSensitivity() {
        return statistics.rssiCompensation();
    }

    @Override
    public final Set<OpeningType> verifiedBleOpeningTypes() {
        // Without BLE hardware no opening type counts, whatever the statistics report.
        if (!bleSupported) return Collections.emptySet();

        Set<OpeningType> supportedOpeningTypes = new HashSet<>();
        for (OpeningType type : OpeningType.values()) {
            if (statistics.supportsOpeningType(type)) {
                supportedOpeningTypes.add(type);
            }
        }
        return supportedOpeningTypes;
    }

    @Override
    public final boolean nfcVerified() {
        return nfcSupported && statistics.supportsNfc();
    }

    @Override
    public final boolean bleVerified() {
        // True only when all OpeningType values are verified. One unverified type, such as
        // SEAMLESS, makes this false, while checks for other types like supportsTwistAndGo can
        // still be true.
        return verifiedBleOpeningTypes().size() == OpeningType.values().length;
    }

    @Override
    public final boolean supportsTap() {
        // Tap works through either verified NFC or the BLE PROXIMITY opening type.
        return nfcVerified() || verifiedBleOpeningTypes().contains(OpeningType.PROXIMITY);
    }

    @Override
    public final boolean supportsTwistAndGo() {
        return verifiedBleOpeningTypes().contains(OpeningType.MOTION);
    }

    @Override
    public final boolean supportsSeamless() {
        return verifiedBleOpeningTypes().contains(OpeningType.SEAMLESS);
    }

    private static String deviceInfoSuffix() {
        // Produces manufacturer/model/release/, for example Maker/Phone/12/, which is appended to
        // the statistics URL path.
        return new StringBuilder()
                .append(Build.MANUFACTURER).append('/')
                .append(Build.MODEL).append('/')
                .append(Build.VERSION.RELEASE).append('/')
                .append("").toString();
    }
}
