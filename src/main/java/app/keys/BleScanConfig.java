package app.keys;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

/**
 * BLE scanning parameters supplied to the scanner.
 */
public interface BleScanConfig {
  Map<Integer, UuidPair> lockServiceCodeUuids();

  /**
   * Factory for creating instances of {@link android.bluetooth.le.ScanFilter}
   */
  ScanFilter.Builder scanFilterBuilder();

  /**
   * Settings for Android BLE scanning.
   */
  ScanSettings scanSettings();

  /**
   * Mode setting for BLE scanning.
   */
  ScanMode scanMode();

  /**
   * Interval between scan result cleanups.
   */
  long scanCleanupInterval();

  SparseArray<byte[]> defaultAdvertisementVendorData();

  RssiSensitivity rssiSensitivity();

  /**
   * Maximum scan duration.
   */
  long scanTimeout();
}
