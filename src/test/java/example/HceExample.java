/*
 * Runs host card emulation in one Robolectric test. After resetting the API singleton and
 * initializing with no opening triggers, it enables HCE through the controller and builds
 * HceService by hand. It then passes the service command APDUs through processCommandApdu and
 * prints each answer. Two taps are played, first with the screen on and then with it off through
 * the shadow PowerManager, each ending in onDeactivated. settle() after every step lets the
 * HceConnectionCallback listener print its broadcasts in order. The list of this package's host
 * APDU services is printed after enabling and after disabling HCE.
 */
package example;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.cardemulation.HostApduService;
import android.os.PowerManager;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.HceConnectionCallback;
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent;
import com.assaabloy.mobilekeys.api.hce.HceConnectionListener;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The NFC part of the example host: it switches host card emulation on, listens to the HCE
 * connection events, and plays an NFC reader as Android delivers one: the service that Android
 * creates gets the reader's APDUs and then the deactivation, once with the screen on and once off.
 */
@RunWith(RobolectricTestRunner.class)
public class HceExample {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void hce() throws ReflectiveOperationException {
        // A fresh process, as each example starts: the API singleton of an earlier example is dropped.
        final Field instance = MobileKeysApi.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MobileKeysApi.getInstance().initialize(context, new ApiConfiguration.Builder().setApplicationId("example")
                .setApplicationDescription("Example host").build(),
                new ScanConfiguration.Builder(new OpeningTrigger[0], 0x0B0A).build());
        final ReaderConnectionController controller = MobileKeysApi.getInstance().getReaderConnectionController();
        final HceConnectionCallback callback = new HceConnectionCallback(context);
        callback.registerReceiver(new HceConnectionListener() {
            @Override
            public void onHceSessionOpened() {
                System.out.println("  host: HCE session opened");
            }

            @Override
            public void onHceSessionClosed(int reason) {
                System.out.println("  host: HCE session closed, reason " + reason);
            }

            @Override
            public void onHceSessionInfo(HceConnectionEvent.HceConnectionInfoType info) {
                System.out.println("  host: HCE session info " + info);
            }
        });

        System.out.println("HCE: enableHce()");
        controller.enableHce();
        System.out.println("  Android's host APDU services: " + hostApduServices());
        // Robolectric never creates the service on its own. create() runs onCreate, so nfc.get()
        // can be given APDUs directly, without an intent.
        final ServiceController<HceService> nfc = Robolectric.buildService(HceService.class).create();

        System.out.println("HCE: a reader taps, screen on");
        reader(nfc.get(), "SELECT the card",
                SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes());
        reader(nfc.get(), "GET DATA", HexUtils.toBytes("00CA010100"));
        reader(nfc.get(), "SELECT of another AID", HexUtils.toBytes("00A4040007A000000003101000"));
        System.out.println("  reader leaves: onDeactivated(DEACTIVATION_DESELECTED)");
        // Calling onDeactivated by hand is what Android does when the reader leaves. It ends the
        // first tap before the second starts.
        nfc.get().onDeactivated(HostApduService.DEACTIVATION_DESELECTED);
        settle();

        System.out.println("HCE: a reader taps, screen off");
        // Makes PowerManager.isInteractive() report false for the second tap only; it is set back
        // to true right after.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        reader(nfc.get(), "SELECT the card",
                SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes());
        System.out.println("  reader leaves: onDeactivated(DEACTIVATION_LINK_LOSS)");
        nfc.get().onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        settle();
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(true);

        System.out.println("HCE: disableHce()");
        // HCE is disabled while the service still exists; the service is destroyed after.
        controller.disableHce();
        System.out.println("  Android's host APDU services: " + hostApduServices());
        nfc.destroy();
        callback.unregisterReceiver();
    }

    private void reader(HceService service, String what, byte[] apdu) {
        System.out.println("  reader -> " + what + ": " + HexUtils.toHex(apdu));
        // The second argument is the optional extras Bundle, passed as null. A null answer is
        // printed as "no answer" rather than hex.
        final byte[] answer = service.processCommandApdu(apdu, null);
        System.out.println("  phone  <- " + (answer == null ? "no answer" : HexUtils.toHex(answer)));
        // Settling after each APDU makes any broadcast it caused print before the next command is
        // shown.
        settle();
    }

    private String hostApduServices() {
        final StringBuilder names = new StringBuilder("[");
        // setPackage limits the query to this app's components, so the list shows only whether
        // this package exposes a HostApduService. An empty result prints "[]".
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(
                new Intent(HostApduService.SERVICE_INTERFACE).setPackage(context.getPackageName()), 0)) {
            names.append(service.serviceInfo.name);
        }
        return names.append("]").toString();
    }

    private static void settle() {
        // Only the main looper is idled. Unlike in BleExample, no background looper needs draining
        // here.
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    }
}
