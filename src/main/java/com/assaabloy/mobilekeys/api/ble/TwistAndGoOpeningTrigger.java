package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.util.TwistAndGoListener;
import com.assaabloy.mobilekeys.api.util.TwistAndGoListenerCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience OpeningTrigger that opens the closest reader when a twist gesture is detected.
 *
 * <p> Readers that do not support {@link OpeningType#MOTION} are reported as failed
 * connections instead of being opened.
 */
public class TwistAndGoOpeningTrigger extends ManualOpeningTrigger implements
    TwistAndGoListenerCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(TwistAndGoOpeningTrigger.class);

    private final TwistAndGoListener twistAndGoListener;

    /**
     * Convenience OpeningTrigger implementing motion opening. The motion listener is registered
     * while readers are in range.
     *
     * @param context the android context objects.
     */
    public TwistAndGoOpeningTrigger(Context context) {
        twistAndGoListener = new TwistAndGoListener(this, context.getApplicationContext());
    }

    @Override
    public void onStart() {
        // The listener is registered on start only when readers are already known; otherwise
        // onScanReceived or onReadersInRange registers it later.
        if (!listReaders().isEmpty()) {
            twistAndGoListener.registerListener();
        }
    }

    @Override
    public OpeningTriggerAction onScanReceived(Reader r) {
        // Called on every scan, so registerListener is expected to tolerate repeated calls.
        twistAndGoListener.registerListener();
        return super.onScanReceived(r);
    }

    @Override
    public void onNoReadersInRange() {
        twistAndGoListener.unRegisterListener();
    }

    @Override
    public void onReadersInRange() {
        twistAndGoListener.registerListener();
    }

    @Override
    public void onStop() {
        twistAndGoListener.unRegisterListener();
    }

    @Override
    public void onDestroy() {
        twistAndGoListener.unRegisterListener();
    }

    @Override
    public void onTwistAndGoDetected() {
        openClosestReader();
    }

    private void openClosestReader() {
        Reader reader = getClosestReader();
        // A null reader is still passed to the failure callback, so listeners must accept null.
        if (reader == null || !reader.isInMotionRange()) {
            connectionListener()
                    .onReaderConnectionFailed(reader, OpeningType.MOTION, OpeningStatus.OUT_OF_RANGE);
        } else if (reader.supportsOpeningType(OpeningType.MOTION)) {
            openReader(reader, OpeningType.MOTION);
        } else {
            connectionListener()
                    .onReaderConnectionFailed(reader, OpeningType.MOTION, OpeningStatus.MOTION_NOT_SUPPORTED);
        }
    }

}
