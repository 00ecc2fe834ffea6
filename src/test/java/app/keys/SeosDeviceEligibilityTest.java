/*
 * Checks SeosDeviceEligibility built from device features alone and from a statistics server's
 * answer. Robolectric's package manager shadow turns the BLE and NFC host card emulation features
 * on per test. The server stub returns one fixed status and body and records each request's
 * method, URL and content type. A failing status must surface as a DeviceEligibilityException.
 */
package app.keys;

import android.content.Context;
import android.content.pm.PackageManager;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Eligibility from the device's features alone, or with the statistics that a server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SeosDeviceEligibilityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> requests = new ArrayList<>();

    /**
     * Only execute is expected here; send and fetch throw, so a call through them fails the test.
     */
    private HttpClient server(final int status, final String body) {
        return new HttpClient() {
            @Override
            public HttpResponse execute(String url, String contentType, String requestBody, HttpMethod method) {
                requests.add(method + " " + url + " " + contentType);
                return new HttpResponse(status, body);
            }

            @Override
            public HttpResponse send(String url, String requestBody, HttpMethod method) {
                throw new UnsupportedOperationException();
            }

            @Override
            public HttpResponse fetch(String url, HttpMethod method) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Test
    public void withoutServerEveryOpeningCountsOnceTheDeviceHasTheFeature() {
        // With no BLE feature reported, neither tap nor any BLE opening type is offered.
        DeviceEligibility none = SeosDeviceEligibility.createWithoutServer(context);
        assertFalse(none.supportsTap());
        assertTrue(none.verifiedBleOpeningTypes().isEmpty());

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        DeviceEligibility ble = SeosDeviceEligibility.createWithoutServer(context);
        assertTrue(ble.bleVerified());
        // NFC stays unverified because this test does not set the host card emulation feature.
        assertFalse(ble.nfcVerified());
        // Without server statistics the recommended sensitivity is NORMAL.
        assertEquals(RssiSensitivity.NORMAL, ble.recommendedRssiSensitivity());
    }

    @Test
    public void serverStatisticsRuleOutBlacklistedOpenings() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.nfc.hce", true);
        DeviceEligibility eligibility = SeosDeviceEligibility.loadFromServer(context,
                server(200, "{\"performance\":{\"BLE_TAP\":\"BLACKLISTED\",\"NFC\":\"OK\"},\"rssiCompensation\":\"HIGH\"}"),
                "https://stats.test.invalid/mobile-statistics/");

        // BLE_TAP marked BLACKLISTED removes proximity, leaving the other three opening types.
        assertEquals(EnumSet.of(OpeningType.MOTION, OpeningType.SEAMLESS, OpeningType.APPLICATION_SPECIFIC),
                eligibility.verifiedBleOpeningTypes());
        // Tap is still supported, because NFC is rated OK and the device reports host card
        // emulation.
        assertTrue(eligibility.supportsTap());
        // rssiCompensation HIGH maps straight to RssiSensitivity.HIGH.
        assertEquals(RssiSensitivity.HIGH, eligibility.recommendedRssiSensitivity());
        // Only the prefix is checked, so whatever the code appends to the base URL is left open.
        assertTrue(requests.get(0), requests.get(0).startsWith("GET https://stats.test.invalid/mobile-statistics/"));

        try {
            SeosDeviceEligibility.loadFromServer(context, server(500, "down"), "https://stats.test.invalid/");
            fail();
        } catch (DeviceEligibilityException expected) {
            // The exception message carries the HTTP status, as in "status: 500".
            assertTrue(expected.getMessage().contains("status: 500"));
        }
    }
}
