package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothDevice;

import app.keys.TransportConfig;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess", "unused"})
public class ReaderConnectionParams implements TransportConfig {

    // All timeouts below are in milliseconds.
    public static final int DEFAULT_SESSION_IDLE_TIMEOUT = 2000;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    public static final int DEFAULT_DISCONNECTION_TIMEOUT = 1000;
    public static final int DEFAULT_APDU_FRAGMENT_TIMER_TIMEOUT = 100;
    public static final int DEFAULT_APDU_TIMER_TIMEOUT = 500;


    // Shared empty array, so the default sends no extra bytes after the EOT.
    public static final byte[] DEFAULT_EOT_PAYLOAD = new byte[]{};

    private int  sessionIdleTimeout   = DEFAULT_SESSION_IDLE_TIMEOUT;
    private int  connectionTimeout    = DEFAULT_CONNECTION_TIMEOUT;
    private int  disconnectionTimeout = DEFAULT_DISCONNECTION_TIMEOUT;
    private int  apduTimeout          = DEFAULT_APDU_TIMER_TIMEOUT;
    private int  apduFragmentTimeout  = DEFAULT_APDU_FRAGMENT_TIMER_TIMEOUT;
    private int  connectionPriority   = TransportConfig.PRIORITY_HIGH;
    private byte[] eotPayload         = DEFAULT_EOT_PAYLOAD;
    private boolean negotiateMtu      = false;
    // Transport flags for the connection; only settable from within the package
    private int  transportFlags       = BluetoothDevice.TRANSPORT_LE;

    // Physical flags for the connection; only settable from within the package
    private  int physicalFlags       = BluetoothDevice.PHY_LE_1M_MASK;

    //boolean indicating if set to auto connect on next connection attempt
    private boolean autoConnect = false;

    /**
     * Time in millisecond before session closes when there is no activity.
     *
     * @return time in millisecond
     */
    public int getIdleTimeout() {
        return sessionIdleTimeout;
    }

    public void setIdleTimeout(int milliseconds) { sessionIdleTimeout = milliseconds; }

    /**
     * Time in millisecond before connect failure is given after connect request without successfully connecting to reader
     * @return time in millisecond
     */
    @Override
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int milliseconds) { connectionTimeout = milliseconds; }

    /**
     * Time in millisecond before disconnect failure is given after disconnect request without successfully disconnecting from reader
     *
     * @return time in millisecond
     */
    @Override
    public int getDisconnectionTimeout() {
        return disconnectionTimeout;
    }

    public void setDisconnectionTimeout(int milliseconds) { disconnectionTimeout = milliseconds; }

    /**
     * Maximum time in milliseconds to receive complete response after APDU command has been sent
     * @return time in millisecond after send APDU
     */
    @Override
    public int getApduTimeout() {
        return apduTimeout;
    }

    public void setApduTimeout(int milliseconds) { apduTimeout = milliseconds; }

    /**
     * Maximum time in milliseconds to receive response after previous response fragment has been received
     * @return time in millisecond after previous response received
     */
    @Override
    public int getApduFragmentTimeout() {
        return apduFragmentTimeout;
    }

    public void setApduFragmentTimeout(int milliseconds) { apduFragmentTimeout = milliseconds; }

    /**
     * Negotiate MTU flag
     *
     * @return Returns true if set to do Mtu negotiation
     */
    @Override
    public boolean shouldNegotiateMtu() {
        return negotiateMtu;
    }


    public void setNegotiateMtu(boolean negotiateMtu) {
        this.negotiateMtu = negotiateMtu;
    }

    /**
     * BLE connection priority during connection
     * @return value of connection priority
     */
    @Override
    public int getConnectionPriority() {
        return connectionPriority;
    }


    public void setConnectionPriority(int priority) {
        // Accepts -1 to 2 inclusive; anything else throws and the current value stays.
        if (priority < -1 || priority > 2) {
            throw new IllegalArgumentException("connectionPriority is not within valid range");
        }
        this.connectionPriority = priority;
    }

    /**
     * Special payload data that is sent after the EOT.
     *
     * @return bytes of EOT with payload
     */
    @Override
    public byte[] getEotPayload() {
        return eotPayload;
    }

    public void setEotPayload(byte[] eotPayload) {
        this.eotPayload = eotPayload;
    }

    @Override
    public boolean autoConnect() {
        return autoConnect;
    }

    // Package-private, like the flag setters below, so only this package can change these values.
    void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    @Override
    public int transportFlags() {
        return transportFlags;
    }

    void setTransportFlags(int transportFlags) {
        this.transportFlags = transportFlags;
    }

    @Override
    public int physicalFlags() {
        return physicalFlags;
    }

    void setPhysicalFlags(int physicalFlags) {
        this.physicalFlags = physicalFlags;
    }
}
