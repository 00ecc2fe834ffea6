package app.keys;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Pair;

import com.assaabloy.mobilekeys.api.ble.SessionState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the GATT server side of a BLE key session: the remote device connects, subscribes to one
 * characteristic, writes data to it, and receives replies as notifications, while session state
 * changes are reported to the listener.
 */
public class GattPeripheral extends BleSessionBase
{
    private static final Logger logger = LoggerFactory.getLogger(GattPeripheral.class);

    /**
     * Keyed by device address; the stored BluetoothDevice is swapped for the newest instance on
     * each callback, and the FlaggedDevice keeps per-device subscription state.
     */
    private final Map<String, Pair<BluetoothDevice, FlaggedDevice>> connectedDevices = new HashMap<>();
    private GattServerHandler serverCallback;
    private BluetoothGattServer gattServer;
    private UUID service, characteristic;
    private LockSession connection;
    private SessionState sessionState = SessionState.CLOSED;

    public GattPeripheral(TaskQueue scheduler, Context context, BleSessionListener listener, GattSettings settings)
    {
        super(scheduler, context, listener, settings);
    }

    @Override
    public boolean startGattServer()
    {
        GattSettings settings = getGattSettings();
        // The service and characteristic UUIDs are derived from the settings' names and version, so
        // both sides must agree on the same version.
        service = AdvertisementPacket.uuidFor(settings.getServiceName(), settings.getVersion());
        characteristic = AdvertisementPacket.uuidOf(settings.getCharacteristicName(), settings.getVersion());

        serverCallback = new GattServerHandler(getScheduler(), this);
        // Returns false when the server cannot be opened, and then the listener is not told that
        // a connection happened.
        gattServer = getBluetoothManager().openGattServer(getContext(), serverCallback);
        if(gattServer != null)
        {
            serverCallback.setServer(gattServer);

            BluetoothGattService service = new BluetoothGattService(this.service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Write-without-response plus notify: incoming data arrives as writes, and outgoing
            // data goes out only as notifications.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(this.characteristic, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString(settings.getDescriptorUuid()), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            // The descriptor value is preset to notifications enabled.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(descriptor);

            service.addCharacteristic(characteristic);
            gattServer.addService(service);

            getListener().onConnected();
            return true;
        }
        return false;
    }

    @Override
    public boolean stopGattServer()
    {
        // Closing is idempotent; a second call finds no server and still returns true, without
        // telling the listener again.
        if(gattServer != null)
        {
            gattServer.close();
            gattServer = null;
            connectedDevices.clear();
            serverCallback = null;
            this.service = null;
            this.characteristic = null;

            getListener().onDisconnected();
        }

        return true;
    }

    public void onDeviceConnected(BluetoothDevice device)
    {
        FlaggedDevice flaggedDevice = new FlaggedDevice(device.getAddress(), device.getName());
        LockSession connection = getListener().createTransaction(flaggedDevice);
        // A device that the listener rejects, or whose transaction belongs to another device, is
        // dropped before it is added to the map, so later callbacks for it are ignored.
        if(connection == null || !connection.matchesDevice(flaggedDevice))
        {
            gattServer.cancelConnection(device);
            return;
        }

        this.connection = connection;
        setState(SessionState.CONNECTED);
        connectedDevices.put(device.getAddress(), new Pair<>(device, flaggedDevice));
    }

    @Override
    public void setConnected(boolean success)
    {
        // Every tracked device is cancelled, and DISCONNECTING is reported once for each device;
        // with an empty map no state change is reported.
        for(Pair<BluetoothDevice, FlaggedDevice> pair : connectedDevices.values())
        {
            gattServer.cancelConnection(pair.first);
            setState(SessionState.DISCONNECTING);
        }

        if(success)
            resetSession();
    }

    public void onDeviceDisconnected(BluetoothDevice device)
    {
        Pair<BluetoothDevice, FlaggedDevice> bundle = connectedDevices.get(device.getAddress());
        if(bundle != null)
        {
            connectedDevices.remove(bundle.first.getAddress());
            getListener().onTimeout(bundle.second);
            // The single shared connection belongs to the most recently accepted device, so it is
            // disconnected only when it belongs to this device.
            if(connection.matchesDevice(bundle.second))
                connection.disconnect();
            setState(SessionState.DISCONNECTED);
        }
    }

    public void onSubscribed(BluetoothDevice device)
    {
        Pair<BluetoothDevice, FlaggedDevice> pair = connectedDevices.get(device.getAddress());
        if(pair != null)
        {
            pair.second.setSubscribed(true);
            setState(SessionState.SUBSCRIBED);
            refreshDevice(device);
        }
    }

    public void onDeviceReady(final BluetoothDevice bluetoothDevice)
    {
        // The return value is discarded; the lookup on the next line is the one that matters.
        bluetoothDevice.getAddress();
        Pair<BluetoothDevice, FlaggedDevice> pair = connectedDevices.get(bluetoothDevice.getAddress());
        if(pair != null)
        {
            refreshDevice(bluetoothDevice);
            sendNextChunk(pair.second.address());
        }
    }

    @Override
    public boolean writeCharacteristic(String address, byte[] value)
    {
        Pair<BluetoothDevice, FlaggedDevice> pair = connectedDevices.get(address);
        // Notifying is allowed only after the device has subscribed, so writes made before
        // onSubscribed or after onUnsubscribed return false.
        if(pair != null && pair.second.isSubscribed())
        {
            BluetoothGattCharacteristic characteristic = gattServer.getService(service).getCharacteristic(this.characteristic);
            characteristic.setValue(value);
            return gattServer.notifyCharacteristicChanged(pair.first, characteristic, false);
        }
        return false;
    }

    public void onCharacteristicWritten(BluetoothDevice device, byte[] value)
    {
        refreshDevice(device);

        // Writes from untracked devices, or writes that arrive after the server has closed, still
        // refresh the device but are otherwise ignored.
        if(isServerOpen(device))
        {
            connection.receiveFragment(value);
            sendNextChunk(device.getAddress());
        }
    }

    public void onUnsubscribed(BluetoothDevice device)
    {
        Pair<BluetoothDevice, FlaggedDevice> pair = connectedDevices.get(device.getAddress());
        if(pair != null)
        {
            pair.second.setSubscribed(false);
            refreshDevice(device);
            setState(SessionState.UNSUBSCRIBED);
        }
    }

    /**
     * Sends at most one payload each call; the next chunk goes out from the following
     * onDeviceReady or write callback, and when no data is pending the session switches to
     * RECEIVE.
     */
    private void sendNextChunk(String address)
    {
        if(connection.hasPendingData())
        {
            setState(SessionState.TRANSMIT);
            this.writeCharacteristic(address, connection.takeNextFragment());
        }
        else
        {
            setState(SessionState.RECEIVE);
        }
    }

    public void onMtuChanged(BluetoothDevice device, int mtu)
    {
        refreshDevice(device);
        // The negotiated MTU goes to the transaction, presumably to size its chunks, only when the
        // transaction belongs to this tracked device.
        Pair<BluetoothDevice, FlaggedDevice> pair = connectedDevices.get(device.getAddress());
        if(pair != null && connection.matchesDevice(pair.second))
            connection.setMtu(mtu);
    }

    // Keeps the most recent BluetoothDevice instance stored for a known address
    private void refreshDevice(BluetoothDevice device)
    {
        Pair<BluetoothDevice, FlaggedDevice> pair = connectedDevices.get(device.getAddress());
        if(pair != null)
        {
            pair =  new Pair<>(device, pair.second);
            connectedDevices.put(device.getAddress(), pair);
        }
    }

    private boolean isServerOpen(BluetoothDevice device)
    {
        if(gattServer != null && connectedDevices.containsKey(device.getAddress()))
            return true;
        return false;
    }

    private void setState(SessionState newState)
    {
        sessionState = newState;
        getListener().onSessionStateChanged(newState);
    }
}
