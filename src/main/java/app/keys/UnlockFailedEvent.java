/*
 * Builds an UNLOCK_FAILED event whose properties record the opening mode, signal strength, error,
 * phase and timing of one failed unlock, and whose metrics count it as a single failure. Several
 * property keys are taken from UnlockSuccessEvent, so both events use the same names for their
 * shared fields.
 */
package app.keys;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

public class UnlockFailedEvent extends AbstractEvent {
  public static final String ERROR_KEY = "Error";
  public static final String FAILED_UNLOCK_COUNT_KEY = "Failed unlock count";
  public static final String ERROR_PHASE_KEY = "Error phase";
  public static final String DETAILS_KEY = "Details";
  public static final String TIME_SINCE_LAST_OPENING_KEY = "Time since last successful opening";

  public UnlockFailedEvent(
      OpeningMode openingMode,
      int rssi,
      UnlockFailedEvent.UnlockError error,
      OpeningEventReporter.ConnectionPhase errorPhase,
      long secondsScanning,
      String details,
      long rssiRateAverage,
      long rssiRateStdDev,
      long rssiRateMaxDelay,
      long timeSinceLastOpening) {
    // openingMode, error and errorPhase are stored by name(), so a null for any of them throws
    // NullPointerException here; details is passed through unchanged.
    super(
        CardEvent.EventType.UNLOCK_FAILED,
        new AbstractMap.SimpleEntry(UnlockSuccessEvent.OPENING_TYPE_KEY, openingMode.name()),
        new AbstractMap.SimpleEntry(UnlockSuccessEvent.RSSI_KEY, rssi),
        new AbstractMap.SimpleEntry(ERROR_KEY, error.name()),
        new AbstractMap.SimpleEntry(UnlockSuccessEvent.SECONDS_SCANNING_KEY, secondsScanning),
        new AbstractMap.SimpleEntry(ERROR_PHASE_KEY, errorPhase.name()),
        new AbstractMap.SimpleEntry(DETAILS_KEY, details),
        new AbstractMap.SimpleEntry(TIME_SINCE_LAST_OPENING_KEY, timeSinceLastOpening),
        new AbstractMap.SimpleEntry(UnlockSuccessEvent.RSSI_RATE_AVERAGE_KEY, rssiRateAverage),
        new AbstractMap.SimpleEntry(UnlockSuccessEvent.RSSI_RATE_STD_DEV_KEY, rssiRateStdDev),
        new AbstractMap.SimpleEntry(UnlockSuccessEvent.RSSI_RATE_MAX_DELAY_KEY, rssiRateMaxDelay));
  }

  @Override
  public Map<String, ? extends Number> getMetrics() {
    // Always the value 1, so each event adds exactly one to the failed-unlock count.
    return Collections.singletonMap(FAILED_UNLOCK_COUNT_KEY, 1);
  }

  /**
   * The reason for the failure; its name() is stored under ERROR_KEY.
   */
  public enum UnlockError {
    BLUETOOTH_COMMUNICATION_FAILED,
    TIMED_OUT,
    DEVICE_TIMED_OUT_EARLY,
    DEVICE_TIMED_OUT_APDU,
    DEVICE_TIMED_OUT_FRAGMENT,
    READER_TIMED_OUT_BLE,
    READER_TIMED_OUT_APDU,
    READER_TIMED_OUT_FRAGMENT,
    OUT_OF_RANGE,
    BUSY,
    MOTION_NOT_SUPPORTED,
    TAP_NOT_SUPPORTED,
    REJECTED,
    READER_ANTI_PASSBACK,
    READER_FAILURE;

    /**
     * Matching is case-sensitive: fromName("TIMED_OUT") returns TIMED_OUT, while "timed_out"
     * throws IllegalArgumentException.
     */
    public static UnlockFailedEvent.UnlockError fromName(String name) {
      return valueOf(UnlockFailedEvent.UnlockError.class, name);
    }
  }
}
