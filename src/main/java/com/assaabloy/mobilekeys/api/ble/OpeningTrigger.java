package com.assaabloy.mobilekeys.api.ble;

/**
 * @hide
 */
public abstract class OpeningTrigger {

    /**
     * Each final method runs its hook only for the flag combination it checks. enabled starts
     * true, the others false.
     */
    private boolean enabled = true;
    private boolean created;
    private BleScanner bleScanner;
    private boolean started;

    /**
     * Every call replaces the scanner, but onCreate fires only once until destroy clears created.
     */
    public final void create(final BleScanner bleScanner) {
        this.bleScanner = bleScanner;
        if (!created) {
            onCreate();
        }
        created = true;
    }

    /**
     * Called the first time this object is attached to a {@link BleScanner} through {@link #create(BleScanner)}.
     */
    public void onCreate() { }

    public final void start() {
        if (enabled && !started && created) {
            onStart();
        }
        // started is set even when onStart was skipped. Starting before create never calls
        // onStart, and a later create does not call it either.
        started = true;
    }

    /**
     * Called when this trigger is started while enabled and created.
     */
    public void onStart() { }

    public final OpeningTriggerAction scanReceived(final Reader reader) {
        if (enabled && started) {
            return onScanReceived(reader);
        } else {
            return OpeningTriggerAction.noOpening();
        }
    }

    /**
     * This method gets called for every scanned reader while this trigger is enabled and started.
     */
    public OpeningTriggerAction onScanReceived(final Reader scannedReader) {
        return OpeningTriggerAction.noOpening();
    }

    /**
     * started is not checked, so sessions finishing after stop are still reported while created.
     */
    public final void sessionFinished(final String readerAddress, final OpeningStatus result, final OpeningType openingType) {
        if (enabled && created) {
            onSessionFinished(readerAddress, result, openingType);
        }
    }

    /**
     * Indicates that a opening session just finished, whatever its result.
     */
    public void onSessionFinished(final String readerAddress, final OpeningStatus result, final OpeningType openingType) { }

    public final void noReadersInRange() {
        if (enabled && started && created) {
            onNoReadersInRange();
        }
    }

    /**
     * Called when no readers are in range any longer.
     */
    public void onNoReadersInRange() { }

    public final void readersInRange() {
        if (enabled && started && created) {
            onReadersInRange();
        }
    }

    /**
     * Called when readers have come in range.
     */
    public void onReadersInRange() { }

    public final void stop() {
        if (enabled && started && created) {
            onStop();
        }
        started = false;
    }

    /**
     * Called when this trigger is stopped.
     */
    public void onStop() { }

    public final void destroy() {
        // stop runs first, so onStop always precedes onDestroy.
        stop();
        if (created) {
            onDestroy();
        }
        created = false;
        bleScanner = null;
    }


    /**
     * This method is called from {@link #destroy()}. Prior to this, {@link #stop()} is called.
     */
    public void onDestroy() { }

    /**
     * Disables this opening trigger. Prevent it from receiving scan and range events. If this
     * opening trigger is started and created, then {@link #onStop()} is called.
     */
    public final void disable() {
        // onStop runs on every call while started and created, even if the trigger is already
        // disabled.
        if (started && created) {
            onStop();
        }
        enabled = false;
    }

    /**
     * Enables this opening trigger. Received scan and range events will once again be
     * intercepted. If the trigger has previously been started and created, {@link #onStart()} will be called
     * to propagate this change.
     */
    public final void enable() {
        // onStart runs on every call while started and created, even if the trigger is already
        // enabled.
        enabled = true;
        if (started && created) {
            onStart();
        }
    }

    /**
     * Returns whether this opening trigger is enabled.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isCreated() {
        return created;
    }

    public final boolean isStarted() {
        return started;
    }

    protected BleScanner getBleScanner() {
        return bleScanner;
    }
}
