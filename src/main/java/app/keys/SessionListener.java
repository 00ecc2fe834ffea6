/*
 * Callbacks for the start, end and error of a session with a BLE device.
 */
package app.keys;

public abstract interface SessionListener
{
  public abstract void onSessionStart(BleDevice device);

  public abstract void onSessionEnd(BleDevice device);

  public abstract void onSessionError(BleDevice device);
}
