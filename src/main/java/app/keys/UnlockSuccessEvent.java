/*
 * Builds an UNLOCK event that carries the opening mode, signal strength, scan time and signal-rate
 * statistics of one successful unlock, and reports one success per event as its metric. Its public
 * key constants are also used by UnlockFailedEvent.
 */
package app.keys;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

public class UnlockSuccessEvent extends AbstractEvent {
  /**
   * Changing one of these shared keys also renames that property in UnlockFailedEvent, which reads
   * the same constants.
   */
  public static final String OPENING_TYPE_KEY = "Opening type";
  public static final String RSSI_KEY = "RSSI";
  public static final String RSSI_RATE_STD_DEV_KEY = "RSSI rate standard deviation";
  public static final String RSSI_RATE_AVERAGE_KEY = "RSSI rate average";
  public static final String RSSI_RATE_MAX_DELAY_KEY = "RSSI rate max delay";
  public static final String SECONDS_SCANNING_KEY = "Seconds scanning";
  public static final String SUCCESSFUL_UNLOCK_COUNT_KEY = "Successful unlock count";
  public static final String DETAILS_KEY = "Details";

  public UnlockSuccessEvent(
      OpeningMode openingMode,
      int rssi,
      long secondsScanning,
      String details,
      long rssiRateAverage,
      long rssiRateStdDev,
      long rssiRateMaxDelay) {
    // The opening mode is recorded by name(), so a null mode throws NullPointerException before
    // the event is built.
    super(
        CardEvent.EventType.UNLOCK,
        new AbstractMap.SimpleEntry(OPENING_TYPE_KEY, openingMode.name()),
        new AbstractMap.SimpleEntry(RSSI_KEY, rssi),
        new AbstractMap.SimpleEntry(SECONDS_SCANNING_KEY, secondsScanning),
        new AbstractMap.SimpleEntry(DETAILS_KEY, details),
        new AbstractMap.SimpleEntry(RSSI_RATE_AVERAGE_KEY, rssiRateAverage),
        new AbstractMap.SimpleEntry(RSSI_RATE_STD_DEV_KEY, rssiRateStdDev),
        new AbstractMap.SimpleEntry(RSSI_RATE_MAX_DELAY_KEY, rssiRateMaxDelay));
  }

  @Override
  public Map<String, ? extends Number> getMetrics() {
    // A single-entry map with the value 1, so each event counts as one successful unlock.
    return Collections.singletonMap(SUCCESSFUL_UNLOCK_COUNT_KEY, 1);
  }
}
