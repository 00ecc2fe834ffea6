/*
 * Uses Robolectric's package manager to check the library's manifest. It covers the NFC host card
 * emulation service, with its bind permission, disabled state and AID filter, and the BLE scan
 * service, with its export flag, enabled state and foreground service type. The AID is read from
 * the service's apdu-service XML metadata and compared byte for byte with the Seos applet AID.
 */
package com.assaabloy.mobilekeys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.nfc.cardemulation.HostApduService;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.util.SeosConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    /**
     * Disabled components must be included because both services are expected to be disabled;
     * GET_META_DATA is needed for loadXmlMetaData to find the XML.
     */
    private static final int FLAGS = PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.GET_META_DATA;

    @Test
    public void thePackageManagerResolvesTheLibrarysServices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        assertEquals("com.assaabloy.mobilekeys", context.getPackageName());

        List<ResolveInfo> hce = packageManager.queryIntentServices(
                new Intent(HostApduService.SERVICE_INTERFACE).setPackage(context.getPackageName()), FLAGS);
        assertEquals(1, hce.size());
        ServiceInfo hceService = hce.get(0).serviceInfo;
        assertEquals("com.assaabloy.mobilekeys.api.hce.HceService", hceService.name);
        assertEquals("android.permission.BIND_NFC_SERVICE", hceService.permission);
        assertFalse(hceService.enabled);
        XmlResourceParser apduService = hceService.loadXmlMetaData(packageManager, HostApduService.SERVICE_META_DATA);
        String aid = null;
        // Walks the whole document and keeps the name of the last aid-filter start tag seen.
        while (apduService.next() != XmlPullParser.END_DOCUMENT) {
            if ("aid-filter".equals(apduService.getName()) && apduService.getEventType() == XmlPullParser.START_TAG) {
                // Looked up in the Android resource namespace, so this reads android:name on the
                // tag.
                aid = apduService.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
            }
        }
        assertArrayEquals(SeosConstants.getSeosAppletAid(), HexUtils.toBytes(aid));

        ServiceInfo bleScanService = packageManager.getServiceInfo(new ComponentName(context,
                "com.assaabloy.mobilekeys.api.ble.BleScanService"), FLAGS);
        // Not exported, so other apps cannot start or bind to it.
        assertFalse(bleScanService.exported);
        assertFalse(bleScanService.enabled);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, bleScanService.getForegroundServiceType());
    }
}
