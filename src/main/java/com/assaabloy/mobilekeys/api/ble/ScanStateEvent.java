/*
 * An immutable event saying whether BLE scanning started or stopped. The static factories create
 * it, and ScanStateCallback dispatches on getEventType.
 */
package com.assaabloy.mobilekeys.api.ble;

public class ScanStateEvent {

    private final ScanStateEventType scanStateEventType;

    public static ScanStateEvent scanningStarted() {
        return new ScanStateEvent(ScanStateEventType.SCANNING_STARTED);
    }

    public static ScanStateEvent scanningStopped() {
        return new ScanStateEvent(ScanStateEventType.SCANNING_STOPPED);
    }

    /**
     * The constructor is package-private, so code outside this package obtains events through the
     * two factories.
     */
    ScanStateEvent(ScanStateEventType scanStateEventType) {
        this.scanStateEventType = scanStateEventType;
    }

    public ScanStateEventType getEventType() {
        return scanStateEventType;
    }

    public enum ScanStateEventType {
        SCANNING_STARTED,
        SCANNING_STOPPED
    }
}
