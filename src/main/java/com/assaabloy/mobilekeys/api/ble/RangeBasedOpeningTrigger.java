package com.assaabloy.mobilekeys.api.ble;

import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.keys.BleDevice;

/**
 * Opens the nearest eligible reader once, then suppresses reopening the same reader until the
 * grace period ends or it leaves range.
 */
abstract class RangeBasedOpeningTrigger extends OpeningTrigger {

    private static final Logger LOGGER = LoggerFactory.getLogger(RangeBasedOpeningTrigger.class);

    private final long gracePeriod;
    /**
     * Zero means no grace period has started; it holds an elapsedRealtime stamp in milliseconds
     * otherwise.
     */
    private long lastSessionFinishedAt;
    private final OpeningType openingType;
    private final boolean gracePeriodAfterFailure;

    private BleDevice lastOpenedReader;

    protected RangeBasedOpeningTrigger(long gracePeriod, OpeningType openingType) {
        this(gracePeriod, openingType, false);
    }


    protected RangeBasedOpeningTrigger(long gracePeriod, OpeningType openingType, boolean gracePeriodAfterFailure) {
        this.gracePeriod = gracePeriod;
        this.openingType = openingType;
        this.gracePeriodAfterFailure = gracePeriodAfterFailure;
    }

    /**
     * During an opening, the last opening reader is kept, preventing it from being opened again
     * during a grace period. The grace period starts at
     * {@link #onSessionFinished(String, OpeningStatus, OpeningType)} and lasts {@link #gracePeriod}
     * milliseconds. It ends early when the reader goes out of range.
     * @param reader reader object as discovered by BLE scanning
     *
     * @return OpeningTriggerAction corresponding to the actions to take upon encountered scan
     */
    @Override
    public OpeningTriggerAction onScanReceived(Reader reader) {
        if (reader == null || !reader.supportsOpeningType(openingType)) {
            return OpeningTriggerAction.noOpening();
        } else if (isInRange(reader)) {
            // Compares by address through Reader.equals, so a fresh Reader object for the same
            // device is still suppressed.
            if (reader.equals(lastOpenedReader) && isInGracePeriod()) {
                return OpeningTriggerAction.noOpening();
            }
            lastOpenedReader = reader;
            // Resetting to 0 clears the grace until this new session finishes, so the grace only
            // counts from session end.
            lastSessionFinishedAt = 0;
            return OpeningTriggerAction.openReader(reader, openingType);
        } else {
            // Leaving range ends the grace early, so walking away and back reopens at once.
            if (reader.equals(lastOpenedReader)) {
                lastOpenedReader = null;
                readerOutOfRange();
            }
            return super.onScanReceived(reader);
        }
    }

    @Override
    public void onSessionFinished(String readerAddress, OpeningStatus result, OpeningType openingType) {
        // Only a finish for the reader this trigger opened, with its own opening type, starts the
        // grace; finishes from other triggers are ignored.
        boolean isCurrentSession = lastOpenedReader != null && readerAddress.equals(lastOpenedReader.address()) && openingType == this.openingType;

        boolean bleSessionCompleted = bleSessionCompleted(result);

        //A session has been finished. Start the grace period if it completed, or after a failure when configured to
        if (isCurrentSession && (gracePeriodAfterFailure && !bleSessionCompleted || bleSessionCompleted)) {
            lastSessionFinishedAt = getSystemTime();
        }
    }

    @Override
    public void onNoReadersInRange() {
        lastOpenedReader = null;
        lastSessionFinishedAt = 0;
    }

    void readerOutOfRange() {
        lastSessionFinishedAt = 0;
    }

    abstract boolean isInRange(Reader reader);


    long getSystemTime() {
        // A monotonic clock, so wall clock changes cannot shorten or extend the grace.
        return SystemClock.elapsedRealtime();
    }

    private boolean bleSessionCompleted(OpeningStatus result) {
        return result == OpeningStatus.SUCCESS || result == OpeningStatus.READER_FAILURE || result == OpeningStatus.REJECTED;
    }

    private boolean isInGracePeriod() {
        // With lastSessionFinishedAt at 0 the difference is the full uptime, so it is in grace only
        // when uptime is below gracePeriod, e.g. uptime 1000 ms with a 3000 ms grace.
        return (getSystemTime() - lastSessionFinishedAt) < this.gracePeriod;
    }

}
