/*
 * Recognises a twist gesture from motion sensors and reports it through
 * TwistAndGoListenerCallback. registerListener subscribes to one sensor, preferring the gyroscope,
 * then the accelerometer, then gravity, and onSensorChanged routes each event by its sensor type.
 * Gyroscope events fire the callback on two strong opposite Z-axis rotations within 750 ms.
 * Accelerometer and gravity events drive a state machine that fires when the phone goes upright,
 * then landscape, then upright again, with each step within the time threshold. Both paths use
 * significantRotationTimestamp as their timing reference.
 */
package com.assaabloy.mobilekeys.api.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwistAndGoListener implements SensorEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(TwistAndGoListener.class);
    /**
     * Current step of the tilt state machine, holding one of the OPENING_STATE_ values.
     */
    private int openingState;
    private static final int OPENING_STATE_UNKNOWN = 0;
    private static final int OPENING_STATE_READY = 1;
    private static final int OPENING_STATE_STARTED = 2;
    /**
     * Z-axis angular speed, in rad/s as the gyroscope reports it, above which a rotation counts as
     * significant.
     */
    private static final int SIGNIFICANT_ROTATION_THRESHOLD = 5;
    /**
     * Longest gap in milliseconds allowed between two opposite significant rotations.
     */
    private static final int GESTURE_MAX_DURATION = 750;
    /**
     * Gyroscope events arriving less than 66% of this apart (132 ms) are dropped as a throttle.
     */
    private static final int IDEAL_SCAN_INTERVAL = 200;

    /**
     * Smoothed gravity direction, rescaled to unit length after each accelerometer or gravity
     * event.
     */
    private float x = 0.0f;
    private float y = 0.0f;
    private float z = 0.0f;

    private final SensorManager mSensorManager;
    /**
     * Nanosecond timestamp of the last gyroscope event that passed the throttle.
     */
    private long lastEventTimestamp = 0;
    private boolean listeningForMotions;
    private final TwistAndGoListenerCallback twistAndGoListenerCallback;
    /**
     * Nanosecond timestamp of the last significant rotation or upright/landscape step. It is set
     * to 0 after a gyroscope gesture, so the next rotation's gap is huge and starts a fresh pair.
     */
    private long significantRotationTimestamp;
    private boolean significantRotationPositive;

    public TwistAndGoListener(TwistAndGoListenerCallback twistAndGoListenerCallback, Context context){
        this.twistAndGoListenerCallback = twistAndGoListenerCallback;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                handleZAxisRotation(event);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                onSensorChangedAcc(event, OrientationConstants.ACCELEROMETER);
                break;
            case Sensor.TYPE_GRAVITY:
                onSensorChangedAcc(event, OrientationConstants.GRAVITY);
                break;
        }
    }

    /**
     * Synchronized with unRegisterListener so the flag and the subscription change together. A
     * repeated call while already listening does nothing.
     */
    public synchronized void registerListener() {
        if (listeningForMotions) {
            return;
        }

        // Only the first sensor found is registered, so events arrive from a single sensor type.
        Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (mSensor == null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (mSensor == null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }

        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        listeningForMotions = true;
    }

    public synchronized void unRegisterListener(){
        if (listeningForMotions) {
            mSensorManager.unregisterListener(this);
            listeningForMotions = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private void handleZAxisRotation(SensorEvent event) {
        // Example: an event 100 ms after the last processed one gives 100 < 132, so it is ignored
        // and lastEventTimestamp is left as it was.
        if (eventTimeDifferenceMillis(event.timestamp, lastEventTimestamp) < IDEAL_SCAN_INTERVAL * 0.66) {
            return;
        }

        lastEventTimestamp = event.timestamp;

        // values[2] is the angular speed around the Z axis, and its sign gives the direction.
        if (Math.abs(event.values[2]) > SIGNIFICANT_ROTATION_THRESHOLD) {
            long timeSinceLastRotation = eventTimeDifferenceMillis(event.timestamp, significantRotationTimestamp);
            boolean currentRotationPositive = rotationDirectionPositive(event.values[2]);

            LOGGER.debug("Significant Z axis rotation detected, millis since last rotation: " + timeSinceLastRotation +
                    ", current rotation: " + ((currentRotationPositive)?"positive":"negative") +
                    ", last rotation: " + ((significantRotationPositive)?"positive":"negative"));

            // Example: +6 rad/s at t=0, then -7 rad/s 400 ms later, is opposite and under 750 ms,
            // so the gesture fires. Two turns in the same direction only restart the pair.
            if (timeSinceLastRotation > 0
                    && timeSinceLastRotation < GESTURE_MAX_DURATION
                    && significantRotationPositive != currentRotationPositive) {
                // Twist and go gesture detected
                twistAndGoListenerCallback.onTwistAndGoDetected();
                significantRotationPositive = currentRotationPositive;
                significantRotationTimestamp = 0;
            } else {
                // A rotation that does not complete a gesture becomes the first half of the next
                // candidate pair.
                significantRotationTimestamp = event.timestamp;
                significantRotationPositive = currentRotationPositive;
            }
        }
    }

    private boolean rotationDirectionPositive(float rotation) {
        return rotation > 0;
    }

    /**
     * Converts a gap between nanosecond sensor timestamps into whole milliseconds, truncated.
     */
    private long eventTimeDifferenceMillis(long timestamp1, long timestamp2) {
        long difference = timestamp1 - timestamp2;
        return TimeUnit.MILLISECONDS.convert(difference, TimeUnit.NANOSECONDS);
    }


    public void onSensorChangedAcc(SensorEvent event, TwistAndGoListener.OrientationConstants orientationConstants) {

        // Exponential smoothing: new = alpha*old + (1-alpha)*sample. ACCELEROMETER keeps 80% of
        // the previous value, while GRAVITY has alpha 0, so the raw sample passes through.
        x = orientationConstants.getAlpha() * x + (1 - orientationConstants.getAlpha()) * event.values[0];
        y = orientationConstants.getAlpha() * y + (1 - orientationConstants.getAlpha()) * event.values[1];
        z = orientationConstants.getAlpha() * z + (1 - orientationConstants.getAlpha()) * event.values[2];

        // After rescaling, z is the cosine of the angle between the device Z axis and gravity, so
        // acos(z) below gives the tilt in degrees.
        float norm_Of_g = (float) Math.sqrt(x * x + y * y + z * z);

        x = x / norm_Of_g;
        y = y / norm_Of_g;
        z = z / norm_Of_g;

        long timeSinceLastChange;
        int inclination = (int) Math.round(Math.toDegrees(Math.acos(z)));

        // A tilt below 45° or above 135° means the phone lies nearly flat, face up or down, so the
        // gesture state is dropped.
        if (inclination < 45 || inclination > 135) {
            openingState = OPENING_STATE_UNKNOWN;
            return;
        }

        timeSinceLastChange = eventTimeDifferenceMillis(event.timestamp, significantRotationTimestamp);

        // Roll is 0° with the device top pointing up, about 90° in landscape either way, and near
        // 180° upside down. Math.abs treats left and right twists alike.
        int rollAngle = (int) Math.abs(Math.round(Math.toDegrees(Math.atan2(x, y))));

        // Upright, e.g. a 10° roll with ACCELEROMETER (below 30). After a recent landscape step
        // this completes the gesture. In every case the upright time is recorded and the state
        // becomes READY.
        if (rollAngle < orientationConstants.getPortrait()) {
            switch (openingState) {
                case OPENING_STATE_STARTED:
                    if (timeSinceLastChange < orientationConstants.getTimeThreshold()) {
                        //Tw&Go place is opened
                        twistAndGoListenerCallback.onTwistAndGoDetected();
                    }
            }
            significantRotationTimestamp = event.timestamp;
            openingState = OPENING_STATE_READY;
            return;
        }
        // Landscape band, e.g. 60–110° for GRAVITY. From READY, reaching it within the threshold
        // of the last upright reading moves the state to STARTED. Reaching it too late resets the
        // state to UNKNOWN.
        if (rollAngle > orientationConstants.getLandscapeMin() && rollAngle < orientationConstants.getLandscapeMax()) {
            switch (openingState) {
                case OPENING_STATE_READY:
                    if (timeSinceLastChange < orientationConstants.getTimeThreshold()) {
                        openingState = OPENING_STATE_STARTED;
                        significantRotationTimestamp = event.timestamp;
                    } else {
                        openingState = OPENING_STATE_UNKNOWN;
                    }
            }
            return;
        }
        // Rolls between the landscape band and upsideDown leave the state unchanged. Beyond
        // upsideDown, e.g. 150°, the state resets.
        if (rollAngle > orientationConstants.getUpsideDown()) {
            openingState = OPENING_STATE_UNKNOWN;
        }
    }

    /**
     * Thresholds for each sensor type: the smoothing factor, roll limits in degrees for portrait,
     * the landscape band and upside down, and the step time limit in milliseconds.
     */
    private enum OrientationConstants {
        /**
         * Gravity sensor values are used without smoothing.
         */
        GRAVITY(0, 20, 60, 110, 145, 750),
        /**
         * Accelerometer consists of multiple outputs
         * <p>
         * <pre>
         * x - perpendicular to, left->right
         * y - bottom->up
         * z - towards/from the user
         * </pre>
         * <p>
         * and its output is smoothed out with a rolling average before comparisons
         */
        ACCELEROMETER(0.8f, 30, 40, 130, 145, 750L);

        private final float alpha;      //smoothing factor of the rolling average
        private final int portrait;
        private final int landscapeMin;
        private final int landscapeMax;
        private final int upsideDown;
        private final long timeThreshold;

        OrientationConstants(float alpha, int portrait, int landscapeMin, int landscapeMax, int upsideDown, long timeThreshold) {
            this.alpha = alpha;
            this.portrait = portrait;
            this.landscapeMin = landscapeMin;
            this.landscapeMax = landscapeMax;
            this.upsideDown = upsideDown;
            this.timeThreshold = timeThreshold;
        }

        private float getAlpha() {
            return alpha;
        }

        private int getPortrait() {
            return portrait;
        }

        private int getLandscapeMin() {
            return landscapeMin;
        }

        private int getLandscapeMax() {
            return landscapeMax;
        }

        private int getUpsideDown() {
            return upsideDown;
        }

        public long getTimeThreshold() {
            return timeThreshold;
        }
    }
}
