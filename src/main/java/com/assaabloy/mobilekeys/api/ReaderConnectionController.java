package com.assaabloy.mobilekeys.api;

import android.app.Notification;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import java.util.List;

/**
 * Interface for controlling the Opening Framework Bluetooth connection.
 */
public interface ReaderConnectionController {

    /**
     * Start scanning.
     */
	public void startScanning();

    /**
     * Api for starting scanning in foreground.
     * <p>
     * Frame work provides possibility to run the scan in the background with a foreground notification.
     *
     * @param notification a Foreground notification specific for application.
     */
    public void startForegroundScanning(Notification notification);

    /**
     * Stop scanning.
     */
	public void stopScanning();

    /**
     * Enabling HCE functionality.
     */
	public void enableHce();

    /**
     * Disabling HCE functionality.
     */
	public void disableHce();

    /**
     * Returns the current scan configuration being used
     * @return configuration set containing the currently used configuration
     */
	public ScanConfiguration getScanConfiguration();

    /**
     * Determines whether the framework is performing scanning.
     * @return true if scanning
     */
    public boolean isScanning();

    /**
     * Get the number of readers currently in range
     * @return number of readers
     */
    public int countReaders();

    /**
     * List all readers currently in range.
     * @return a list of all readers within range.
     */
    public List<Reader> listReaders();

    /**
     * Attempts to open the reader using the given opening type.
     * @param reader the reader to open.
     * @param openingType the opening type to use.
     */
    public void openReader(Reader reader, OpeningType openingType);


}
