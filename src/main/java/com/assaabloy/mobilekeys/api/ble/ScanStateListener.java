/*
 * Callbacks that ScanStateCallback invokes when scanning starts or stops.
 */
package com.assaabloy.mobilekeys.api.ble;

public interface ScanStateListener {

    void onScanningStarted();

    void onScanningStopped();
}
