/*
 * Implements the reader connection controller by passing scanning calls to a BLE scan service and
 * by switching an HCE service component on and off. Reader listing, counting and opening go to the
 * root opening trigger of the scan configuration given at construction. Whether scanning is active
 * is not stored in a field; it is read from whether the scan service is running.
 */
package app.keys;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ServiceNotInForegroundException;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import java.util.List;

public class BleReaderConnectionController implements ReaderConnectionController {

    private final ScanConfiguration scanConfiguration;
    private final Context context;

    public BleReaderConnectionController(final Context ctx,
                                         final ScanConfiguration scanConfiguration) {
        this.scanConfiguration = scanConfiguration;
        // Only the application context is kept, so a short-lived context passed in, such as an
        // activity, is not held for the controller's lifetime.
        this.context = ctx.getApplicationContext();
    }

    @Override
    public void startScanning() {
        // Plain startScanning is refused unless the configuration allows background scanning;
        // callers without that permission use startForegroundScanning with a notification instead.
        if (!scanConfiguration.allowBackgroundScanning()) {
            throw new ServiceNotInForegroundException("Background scanning is not allowed by default. To change this behavior, see ScanConfiguration::allowBackgroundScanning");
        }
        BleScanService.startScanning(context);
    }

    @Override
    public void startForegroundScanning(final Notification notification) {
        // A null notification is rejected here, before the scan service is reached.
        if (notification == null) {
            throw new IllegalArgumentException("notification must not be null");
        }

        BleScanService.startForegroundScanning(context, notification);
    }

    @Override
    public void stopScanning() {
        BleScanService.stopScanning(context);
    }

    @Override
    public void enableHce() {
        // Below KitKat (API 19) the call does nothing, because host card emulation is only
        // available from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidComponentUtil.toggleComponent(context, HceService.class, true);
        }
    }

    @Override
    public void disableHce() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidComponentUtil.toggleComponent(context, HceService.class, false);
        }
    }

    @Override
    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    @Override
    public boolean isScanning() {
        // Checks whether the scan service is running, so a scan service started by other code also
        // counts as scanning.
        return AndroidComponentUtil.isServiceRunning(context, BleScanService.class);
    }

    @Override
    public int countReaders() {
        // Each call asks the root opening trigger again, so this count and a later listReaders
        // result can differ if readers change in between.
        return scanConfiguration.getRootOpeningTrigger().listReaders().size();
    }

    @Override
    public List<Reader> listReaders() {
        return scanConfiguration.getRootOpeningTrigger().listReaders();
    }

    @Override
    public void openReader(final Reader reader, final OpeningType openingType) {
        scanConfiguration.getRootOpeningTrigger().openReader(reader, openingType);
    }
}
