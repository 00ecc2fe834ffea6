/*
 * Argument-free callbacks for scan start, stop, failure and result, and for readers appearing or
 * disappearing.
 */
package app.keys;

/**
 * Hears what the scan controller does: scans started, stopped or failed, results, and readers
 * found or lost.
 */
public interface ScanControllerListener {

    void notifyScanStarted();

    void notifyScanStopped();

    void notifyScanFailed();

    void notifyScanResult();

    void notifyReaderFound();

    void notifyReaderLost();
}
