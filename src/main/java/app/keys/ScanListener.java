/*
 * Callback notified when a scan starts and when it stops.
 */
package app.keys;

public interface ScanListener {
    void onScanStarted();
    void onScanStopped();
}
