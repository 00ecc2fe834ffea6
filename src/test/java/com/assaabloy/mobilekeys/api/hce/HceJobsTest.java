/*
 * Checks the HCE path with the real HceService and a freshly initialized MobileKeysApi. One test
 * switches HCE through the reader connection controller and asks the package manager which host
 * APDU services it resolves. The other test feeds a SELECT straight into a newly built service and
 * records what a registered HceConnectionCallback broadcasts. Broadcasts reach the listener only
 * after the main looper is idled, so that step must come before any check on events.
 */
package com.assaabloy.mobilekeys.api.hce;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.cardemulation.HostApduService;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HCE jobs as a host app and Android reach them: the initialized API's reader connection
 * controller switches the service, and Android hands it a reader's APDUs.
 */
@RunWith(RobolectricTestRunner.class)
public class HceJobsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void initialize() throws Exception {
        // Clearing the static sInstance field makes the getInstance call below build a new API, so
        // no state from an earlier test in the same JVM carries over.
        Field instance = MobileKeysApi.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MobileKeysApi.getInstance().initialize(context,
                new ApiConfiguration.Builder().setApplicationId("test").setApplicationDescription("test").build(),
                new ScanConfiguration.Builder(new OpeningTrigger[0], 0x0B0A).build());
    }

    @Test
    public void enableHceAndDisableHceSwitchWhetherAndroidFindsTheService() {
        ReaderConnectionController controller = MobileKeysApi.getInstance().getReaderConnectionController();

        // Before enableHce nothing in this package resolves for the host APDU intent, so Android
        // cannot reach the service.
        assertEquals(Arrays.asList(), hostApduServices());
        controller.enableHce();
        assertEquals(Arrays.asList(HceService.class.getName()), hostApduServices());
        controller.disableHce();
        assertEquals(Arrays.asList(), hostApduServices());
    }

    @Test
    public void aReaderSelectingTheCardGetsTheStatusWordOfTheCardsStop() {
        final List<String> events = new ArrayList<>();
        HceConnectionCallback callback = new HceConnectionCallback(context);
        callback.registerReceiver(new HceConnectionListener() {
            @Override
            public void onHceSessionOpened() {
                events.add("opened");
            }

            @Override
            public void onHceSessionClosed(int reason) {
                events.add("closed " + reason);
            }

            @Override
            public void onHceSessionInfo(HceConnectionEvent.HceConnectionInfoType info) {
                events.add(info.name());
            }
        });
        HceService service = Robolectric.buildService(HceService.class).create().get();

        // The SELECT carries a 10-byte AID (Lc 0a) and Le 00, and the test expects the
        // file-not-found status word 6a82 back.
        byte[] answer = service.processCommandApdu(HexUtils.toBytes("00a404000aa000000440000101000100"), null);
        service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED);
        // Runs the pending main-looper work so the broadcasts reach the listener before it is
        // unregistered.
        shadowOf(context.getMainLooper()).idle();
        callback.unregisterReceiver();

        assertEquals("6a82", HexUtils.toHex(answer));
        // Only one info event arrives, with no opened and no closed, so this deactivation reports
        // no session end.
        assertEquals(Arrays.asList("INFO_UNKNOWN"), events);
    }

    /**
     * Lists the class names of services in this package that resolve for the HostApduService
     * interface; the list stays empty while the component is switched off.
     */
    private List<String> hostApduServices() {
        List<String> names = new ArrayList<>();
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(
                new Intent(HostApduService.SERVICE_INTERFACE).setPackage(context.getPackageName()), 0)) {
            names.add(service.serviceInfo.name);
        }
        return names;
    }
}
