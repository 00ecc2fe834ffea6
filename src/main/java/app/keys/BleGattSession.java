/*
 * Runs one GATT client connection to a BleDevice, moving SessionState through CONNECTING,
 * CONNECTED, DISCOVERING, DISCOVERED, optionally MTU_UPDATED, then SUBSCRIBING, and finally
 * TRANSMIT or RECEIVE while fragments are exchanged. Platform events enter through
 * onConnectionStateChange, onServicesDiscovered, onMtuChanged, onNotificationReady and
 * onCharacteristicChanged, and each step starts the next GATT request. The LockSession passed to
 * connect owns the payload: outgoing fragments are taken from it and incoming notifications are
 * fed into it. Failed requests throw MobileKeysRuntimeException. A dropped link is retried while
 * the state allows it; otherwise the drop is reported and close releases the handle and resets the
 * session's fields.
 */
package app.keys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.util.GattErrors;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one GATT client connection at a time through SessionState: connect, discover the first
 * known service, subscribe to its characteristic, then exchange payloads held by the LockSession.
 * Subclasses supply the platform-specific connect, priority, MTU request and MTU change hooks.
 */
public abstract class BleGattSession implements GattConnectionListener {
    private final static Logger log = LoggerFactory.getLogger(BleGattSession.class);
    public static final int MAX_MTU = 517;
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns on notifications from the peer.
     */
    private final static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_ATTEMPTS = 3;
    private final Context context;
    private final TaskQueue taskQueue;
    /**
     * Entries are tried in the map's iteration order during discovery; the first key whose service
     * the peer offers becomes serviceIndex.
     */
    private final Map<Integer, UuidPair> serviceUuidMap;
    private final SessionEventListener listener;
    private final TransportConfig connectionOptions;
    /**
     * BEFORE_CONNECTED requests priority right after connectGatt; AFTER_CONNECTED requests it once
     * the link reports connected.
     */
    private final TransportConfig.ConnectionState connectTiming;
    private BleDevice device;
    /**
     * Decremented on every connect, including retries, and reset to MAX_ATTEMPTS by close or when
     * retries run out: 3 becomes 2 on the first connect, 1 on the first retry and 0 on the second,
     * so a third drop throws.
     */
    private int retriesLeft = MAX_ATTEMPTS;
    private SessionState state = SessionState.CLOSED;
    private BluetoothGatt gatt;
    private GattCallbackLogger callbacks;
    private BluetoothGattCharacteristic characteristic;
    private LockSession connectionRecord;
    /**
     * Stays -1 until discovery picks a key; close does not reset it, so the service and
     * characteristic lookups use the last key chosen.
     */
    private Integer serviceIndex = -1;

    public BleGattSession(final Context context,
                          final TaskQueue taskQueue,
                          final Map<Integer, UuidPair> serviceUuidMap,
                          final SessionEventListener listener,
                          TransportConfig connectionOptions,
                          TransportConfig.ConnectionState connectTiming) {
        this.context = context;
        this.taskQueue = taskQueue;
        this.serviceUuidMap = serviceUuidMap;
        this.listener = listener;
        this.connectionOptions = connectionOptions;
        this.connectTiming = connectTiming;
    }

    /**
     * State callbacks and discovery results are dropped once SessionState.isFinal reports the
     * state as final.
     */
    public boolean isActive() {
        return !state.isFinal();
    }

    public BleDevice getDevice() {
        return device;
    }

    @Override
    public void onGattError(BluetoothGatt gatt, MobileKeysRuntimeException e) {
        // Identity check on the handle, so errors from a handle replaced by a retry or cleared by
        // close are ignored.
        if (gatt != this.gatt) {
            return;
        }
        final BleDevice deviceCopy = device;
        disconnectGatt();

        // The reported state is the one disconnectGatt leaves, normally DISCONNECTING when a
        // handle existed.
        listener.onSessionError(deviceCopy, state);
    }

    public boolean connect(final BleDevice device,
                           final LockSession connectionRecord) {
        final String deviceAddress = device.address();
        // The record is stored before the device check, so it stays set even when connect returns
        // false.
        this.connectionRecord = connectionRecord;
        if (!connectionRecord.matchesDevice(device)) {
            return false;
        }

        setState(SessionState.CONNECTING);
        final BluetoothDevice bluetoothDevice = getRemoteDevice(context, device.address());
        callbacks = createCallback();

        // Counted before connecting so that retries consume attempts too.
        retriesLeft--;
        gatt = connectGatt(bluetoothDevice, callbacks);
        // On a first connect, device is still null up to this line, so isSameDevice rejects
        // callbacks until it is set.
        this.device = device;
        if (connectTiming == TransportConfig.ConnectionState.BEFORE_CONNECTED) {
            requestConnectionPriority(gatt, connectionOptions.getConnectionPriority());
        }
        return true;
    }

    public GattCallbackLogger createCallback() {
        return new SessionGattCallback(taskQueue, this);
    }

    public abstract void requestConnectionPriority(BluetoothGatt gatt, int connectionPriority);

    public TransportConfig getConnectionOptions() {
        return connectionOptions;
    }

    public LockSession getConnectionRecord() {
        return connectionRecord;
    }

    public abstract BluetoothGatt connectGatt(BluetoothDevice bluetoothDevice, GattCallbackLogger callback);

    /**
     * Waits 100 ms, marks DISCONNECTING and asks the stack to disconnect; the handle is neither
     * closed nor cleared, and exceptions or interrupts are swallowed so the caller always
     * continues.
     */
    public void disconnectGatt() {
        if (gatt != null) {
            try {
                Thread.sleep(100);
                setState(SessionState.DISCONNECTING);
                gatt.disconnect();
            } catch (RuntimeException | InterruptedException e) {
                // Intentionally empty
            }
        }
    }


    /**
     * Does nothing and returns false when there is no handle; otherwise returns true only if
     * gatt.close() completed, while the finally block resets every per-connection field either
     * way.
     */
    public boolean close() {
        boolean performedCommand = false;

        if (gatt != null) {
            try {
                // PRIORITY_BALANCED is passed to the subclass hook before the handle is closed.
                requestConnectionPriority(gatt, TransportConfig.PRIORITY_BALANCED);
                gatt.close();
                performedCommand = true;
            } catch (RuntimeException e) {
                // Intentionally empty
            } finally {
                gatt = null;
                callbacks = null;
                device = null;
                connectionRecord.disconnect();
                connectionRecord = null;
                // A later connect starts again with the full three attempts.
                retriesLeft = MAX_ATTEMPTS;
                setState(SessionState.CLOSED);
            }
        }
        return performedCommand;
    }

    /**
     * The characteristic was set to WRITE_TYPE_NO_RESPONSE during subscription; a rejected write
     * throws with the fragment in hex.
     */
    private void writeFragment(BluetoothGatt gatt, byte[] data) {
        setState(SessionState.TRANSMIT);
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            final String message = "Failed to write to characteristic, fragment: " + HexUtils.toHex(data);
            throw new MobileKeysRuntimeException(message, true);
        }
    }

    public void onConnectionStateChange(final BluetoothGatt gatt,
                                        final int status,
                                        final int newState) {
        if (!isSameDevice(gatt)) {
            return;
        }
        if (!isActive()) {
            // Already disconnected or error, just ignore
            return;
        }

        String msg = state.toString();
        String statusString = GattErrors.connectionStateToString(newState);
        // Connected with a non-success status, and intermediate states, fall through with no
        // action.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            onConnected(gatt);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                && state.canReconnect()) {
            retryConnect(status);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            handleDisconnect(status);
        }
    }

    private void onConnected(BluetoothGatt gatt) {
        setState(SessionState.CONNECTED);
        if (connectTiming == TransportConfig.ConnectionState.AFTER_CONNECTED) {
            requestConnectionPriority(this.gatt, connectionOptions.getConnectionPriority());
        }
        // The listener gets the attempts still left, for example 2 when the first attempt
        // succeeds.
        listener.onGattConnected(device, retriesLeft);
        discoverServices(gatt);
    }

    /**
     * Releases the failed handle and the record's link, then calls connect again, which decrements
     * retriesLeft and opens a new handle with the same record.
     */
    private void retryConnect(int status) {
        if (retriesLeft > 0) {
            final BleDevice localDevice = device;
            LockSession conRec = connectionRecord;
            conRec.disconnect();
            gatt.disconnect();
            gatt.close();
            if (retriesLeft == 1) {
                // Pause briefly before the last attempt
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Intentionally empty
                }
            }
            connect(localDevice, conRec);
        } else {
            // Out of attempts: the state is set and the counter reset before throwing, so a later
            // connect starts fresh.
            setState(SessionState.DISCONNECTED);

            retriesLeft = MAX_ATTEMPTS;
            throw new MobileKeysRuntimeException(
                    "Failed to connect after " + MAX_ATTEMPTS + " attempts", true);
        }
    }

    private void handleDisconnect(int status) {
        // Status GATT_SUCCESS means an orderly close; any other status is reported as a session
        // error. Both use the state before DISCONNECTED is set.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            listener.onSessionClosed(device, state);
        } else {
            listener.onSessionError(device, state);
        }
        // close then sets CLOSED, so the listener sees DISCONNECTED followed by CLOSED.
        setState(SessionState.DISCONNECTED);
        close();
    }

    private void discoverServices(BluetoothGatt gatt) {
        // DISCOVERING is set only if the stack accepted the request; onServicesDiscovered
        // continues from there.
        if (gatt.discoverServices()) {
            setState(SessionState.DISCOVERING);
        } else {
            throw new MobileKeysRuntimeException("Start discover services failed", true);
        }
    }

    /**
     * Callback reporting the result of a service discovery operation.
     */
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        if (!isActive()) {
            // Already disconnected or error, just ignore
            return;
        }

        BluetoothGattService service = null;
        // Stops at the first entry whose service UUID the peer exposes; serviceIndex records that
        // key for later characteristic lookups.
        for (Map.Entry<Integer, UuidPair> entry : serviceUuidMap.entrySet()) {
            service = gatt.getService(entry.getValue().getServiceUuid());
            if (service != null) {
                serviceIndex = entry.getKey();
                break;
            }
        }
        if (service != null) {
            setState(SessionState.DISCOVERED);
            // When the subclass has started an MTU request, subscribing is left to the MTU path in
            // onMtuChanged.
            if (!startMtuRequest(gatt)) {
                enableNotifications(gatt);
            }
        } else {
            throw new MobileKeysRuntimeException("Discover services failed. Fail fast");
        }
    }

    /**
     * Looks up the characteristic in the chosen service, switches it to no-response writes,
     * enables local notification delivery and writes the configuration descriptor; SUBSCRIBING is
     * set only once the descriptor write is accepted.
     */
    private void enableNotifications(BluetoothGatt gatt) throws MobileKeysRuntimeException {
        UUID uuid = getCharacteristicUuid();
        characteristic = gatt.getService(getServiceUuid())
                .getCharacteristic(uuid);
        if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            throw new MobileKeysRuntimeException("Could not find characteristic", true);
        }

        if (characteristic == null) {
            throw new MobileKeysRuntimeException(
                    "Could not find notify characteristic " + uuid);
        } else {
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor config = characteristic.getDescriptor(clientConfigUuid);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(config)) {
                throw new MobileKeysRuntimeException(
                        "Unable to write to descriptor " +
                                "(subscribe to characteristic update notifications): " +
                                clientConfigUuid.toString());
            } else {
                setState(SessionState.SUBSCRIBING);
            }
        }
    }

    /**
     * Callback indicating the MTU for a given device connection has changed.
     */
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        onMtuChanged(mtu);
        setState(SessionState.MTU_UPDATED);
        enableNotifications(gatt);
    }

    public abstract void onMtuChanged(int mtu);

    /**
     * Handles a characteristic notification received from the remote device.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, byte[] value) {
        if (!isSameDevice(gatt)) {
            return;
        }

        connectionRecord.clearState();
        connectionRecord.receiveFragment(value);
        receiveNext(gatt);
    }

    /**
     * Continues the exchange once notifications are enabled.
     */
    public void onNotificationReady(BluetoothGatt gatt) {
        receiveNext(gatt);
    }

    private void receiveNext(BluetoothGatt gatt) {
        // After close the record is null, so late callbacks do nothing.
        if (connectionRecord == null) {
            return;
        }

        if (connectionRecord.hasPendingData()) {
            writeFragment(gatt, connectionRecord.takeNextFragment());
        } else {
            setState(SessionState.RECEIVE);
        }
    }

    private BluetoothDevice getRemoteDevice(final Context context, final String address) {
        BluetoothManager manager = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        return adapter.getRemoteDevice(address);
    }

    /**
     * Relies on serviceIndex having been set by onServicesDiscovered.
     */
    private UUID getServiceUuid() {
        return serviceUuidMap.get(serviceIndex).getServiceUuid();
    }

    public abstract boolean startMtuRequest(BluetoothGatt gatt);

    private UUID getCharacteristicUuid() {
        return serviceUuidMap.get(serviceIndex).getCharacteristicUuid();
    }

    /**
     * Matches the callback's device address with the current device; with no device, before
     * connect or after close, every callback is rejected.
     */
    private boolean isSameDevice(BluetoothGatt gatt) {
        BleDevice deviceToCompare = getDevice();
        if (deviceToCompare == null) {
            return false;
        }
        return gatt.getDevice().getAddress().equals(deviceToCompare.address());
    }

    public Context getContext() {
        return context;
    }

    public void setState(SessionState stateParam) {
        state = stateParam;
        // Every state change, including CLOSED and DISCONNECTED, is reported to the listener
        // through onSessionStateChanged.
        listener.onSessionStateChanged(stateParam);
    }
}
