/*
 * Records one BLE opening session with a reader: connection attempts left, timeouts, the reader's
 * end-of-transmission result and the final opening status. Session callbacks update these fields
 * and pass timestamped event text to logMessage. getReport builds a multi-line summary from
 * whatever state has been reached. Each instance belongs to the single OpeningTriggerAction it was
 * constructed with.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.os.SystemClock;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.keys.MessageType;
import app.keys.ReaderResult;

/**
 * A class to log and report on BLe sessions with the various readers
 */
public class BleSessionReport {

    private static final Logger LOGGER = LoggerFactory.getLogger(BleSessionReport.class);
    private static final String LINE_SEPARATOR;
    private static final String MESSAGE_INLINE_SEPARATOR = " # ";

    /**
     * Zero marks that no event has been logged yet; the first logEvent call sets both to the
     * current elapsed time.
     */
    private long startTime = 0, lastEventTime = 0;

    private final OpeningTriggerAction openingRequest;
    private SessionState disconnectState;
    /**
     * Defaults to a failure, so a session that ends without an end-of-transmission result, a
     * timeout or an explicit close reports BLUETOOTH_COMMUNICATION_FAILED.
     */
    private OpeningStatus openingStatus = OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED;
    private int attemptsRemaining;
    private ReaderResult readerDisconnectCode;
    private TIMEOUT_TYPE readerTimeoutType = TIMEOUT_TYPE.NONE;

    static {
        LINE_SEPARATOR = System.getProperty("line.separator");
    }

    public BleSessionReport(final OpeningTriggerAction request) {
        this.openingRequest = request;
        logMessage("======== Start BLe session with device " + request.getReaderAddress() + " ========");
    }

    public void logEvent(final String message) {
        // Uses elapsed time since boot, which does not jump when the wall clock is changed.
        final long time = SystemClock.elapsedRealtime();

        if (startTime == 0) {
            startTime = time;
            lastEventTime = time;
        }

        // Total is measured from the first event and delta from the previous one; for events at
        // 1000, 1250 and 1300 ms the output is 0/0, 250/250 and 300/50 ms.
        final long totalTime = time - startTime;
        final long deltaTime = time - lastEventTime;

        logMessage("Event: " + message + ", duration: " + totalTime + "ms, delta: " + deltaTime + "ms");
        lastEventTime = time;
    }

    public void onConnect(final int attemptsLeft) {
        // Kept so that a later onDisconnect and getReport can show how many attempts were left.
        this.attemptsRemaining = attemptsLeft;
        logEvent("Connect to device: " + openingRequest.getReaderAddress() + ", attempt: " + attemptsLeft);
    }

    public void onDisconnect(final SessionState state) {
        this.disconnectState = state;
        logEvent("Disconnecting from device, with " + attemptsRemaining +
                " connections attempts remaining, reader close code: " + readerDisconnectCode);
    }

    public void onAclDisconnect(final String reason) {
        logEvent("Did ACL disconnect from device " + reason);
    }

    public void fragmentReceived(final byte[] bytes) {
        final String fragment = HexUtils.toHex(bytes);
        logEvent(String.format("%s [%d] %s", RECEIVED_PREFIX, bytes.length, fragment));
    }

    public void sendingFragment(final byte[] bytes) {
        final String fragment = HexUtils.toHex(bytes);
        // Reports length 0 for a null array.
        final int len = bytes != null ? bytes.length : 0;
        logEvent(String.format("%s [%d] %s", SENT_PREFIX, len, fragment));
    }

    /**
     * The reader's result sets both the opening status and the close code that onDisconnect and
     * getReport print.
     */
    public void onEotReceived(final ReaderResult code) {
        this.openingStatus = code.getStatus();
        this.readerDisconnectCode = code;
    }

    public void onClose() {
        final String deviceAddress = this.openingRequest != null ? this.openingRequest.getReaderAddress() : "N/A";
        final String message = "======== End BLe session with device " + deviceAddress + " ========";
        logMessage(message);
    }

    public TIMEOUT_TYPE getReaderTimeoutType() {
        return readerTimeoutType;
    }

    public void onTimeout(final MessageType triggerType) {
        // Maps the kind of message that timed out to a timeout category, with connection and
        // disconnection both counting as a BLE timeout. Any other value leaves the previous
        // category in place, while the status becomes TIMED_OUT in every case.
        switch (triggerType) {
            case APDU:
                readerTimeoutType = TIMEOUT_TYPE.READER_APDU;
                break;
            case FRAGMENT:
                readerTimeoutType = TIMEOUT_TYPE.READER_FRAGMENT;
                break;
            case CONNECTION:
            case DISCONNECTION:
                readerTimeoutType = TIMEOUT_TYPE.READER_BLE;
                break;
        }
        openingStatus = OpeningStatus.TIMED_OUT;
        logEvent("Timeout: " + triggerType.name());
    }

    /**
     * Overrides any status set earlier by onEotReceived or onTimeout, so the last of these calls
     * decides the final status.
     */
    public void onClose(final OpeningStatus status) {
        this.openingStatus = status;
        logEvent("Closing with opening status: " + status);
    }

    private void logMessage(final String message) {
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    public SessionState getDisconnectState() {
        return disconnectState;
    }

    public OpeningTriggerAction getOpeningRequest() {
        return openingRequest;
    }

    public ReaderResult getReaderDisconnectCode() {
        return readerDisconnectCode;
    }

    @Override
    public String toString() {
        return "Session # " + this.openingRequest;
    }

    /**
     * Status, disconnect state and reader code are appended only when non-null. Attempts remaining
     * and timeout type always appear, showing 0 and NONE when they were never set.
     */
    public String getReport() {
        final StringBuilder sb = new StringBuilder(toString());
        sb.append(LINE_SEPARATOR).append("Connection attempts remaining: ").append(this.attemptsRemaining);
        if (openingStatus != null) {
            sb.append(LINE_SEPARATOR).append("Opening status: ").append(this.openingStatus);
        }
        if (disconnectState != null) {
            sb.append(LINE_SEPARATOR).append("Disconnect state: ").append(this.disconnectState);
        }
        if (readerDisconnectCode != null) {
            sb.append(LINE_SEPARATOR).append("PeripheralDevice code: ").append(readerDisconnectCode);
        }
        sb.append(LINE_SEPARATOR).append("PeripheralDevice Timeout type: ").append(readerTimeoutType);
        return sb.toString();
    }

    private static final String SENT_PREFIX = "phone -> reader";
    private static final String RECEIVED_PREFIX = "phone <- reader";

    public enum TIMEOUT_TYPE {NONE, READER_APDU, READER_FRAGMENT, READER_BLE}

}
