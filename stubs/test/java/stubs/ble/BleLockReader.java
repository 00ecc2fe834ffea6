/*
 * The constructor registers accept as the device's GATT connection interceptor, so each connection
 * to this device runs accept, which builds the service, wraps the phone's own callback and reports
 * the connection. The wrapper forwards every event to the phone's callback first and then reacts
 * itself: a descriptor write that enables notifications starts send, and a written FINAL or
 * STAND_ALONE fragment triggers the result fragment and the disconnection. The transcript is never
 * cleared, so it keeps growing across connections, while the answer buffer is reset only at
 * subscription.
 */
package stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN: a BLE lock reader, a device that is not rebuilt here. It lives on Robolectric's
 * Bluetooth shadows (test scope only).
 * <p>
 * It advertises its lock service with the manufacturer data that the library's advertisement
 * parser reads (company 0x012E, version 1, opening types, RSSI thresholds) and its name, at the
 * RSSI it is given, to the running scans. It accepts the phone's GATT connection with one service
 * whose characteristic the phone writes without response and subscribes to. Once subscribed, it
 * sends a SELECT of the card in fragments of its fragment size (header: type in the top three
 * bits, fragments still to come in the low five), reads the phone's answer from the written
 * fragments, and ends with an end-of-transaction fragment (E1 and a result code: 01 when the
 * answer ends in 9000, 02 otherwise), then disconnects. What it sees is kept in a transcript.
 */
public class BleLockReader {

    /** SELECT of the card application A0000004400001010001. */
    public static final byte[] SELECT = HexUtils.toBytes("00A404000AA000000440000101000100");

    private static final UUID SERVICE_BASE = UUID.fromString("00009800-0000-1000-8000-00177A000000");
    private static final UUID CHARACTERISTIC_BASE = UUID.fromString("0000AA00-0000-1000-8000-00177A000000");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final String name;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    private final byte[] packet;
    private final int fragmentSize;
    private final BluetoothDevice device;
    private final List<String> transcript = new ArrayList<>();
    private final ByteArrayOutputStream answer = new ByteArrayOutputStream();

    /**
     * @param openingTypes bits 1 proximity, 2 motion, 4 seamless, 8 application specific
     * @param thresholds   signed RSSI thresholds: proximity, motion, seamless, application specific
     * @param fragmentSize body bytes per fragment it sends, at most 19
     */
    public BleLockReader(BluetoothAdapter adapter, String address, String name, int lockServiceCode,
                         int openingTypes, int[] thresholds, int fragmentSize) {
        this.address = address;
        this.name = name;
        this.serviceUuid = new UUID(SERVICE_BASE.getMostSignificantBits(), SERVICE_BASE.getLeastSignificantBits() | lockServiceCode);
        this.characteristicUuid = new UUID(CHARACTERISTIC_BASE.getMostSignificantBits(), CHARACTERISTIC_BASE.getLeastSignificantBits() | lockServiceCode);
        this.packet = new byte[]{0x2E, 0x01, 0x10, (byte) openingTypes,
                (byte) thresholds[0], (byte) thresholds[1], (byte) thresholds[2], (byte) thresholds[3]};
        this.fragmentSize = fragmentSize;
        this.device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public String getAddress() {
        return address;
    }

    public List<String> getTranscript() {
        return transcript;
    }

    /**
     * The advertising data: flags, the 128-bit service UUID, the manufacturer data, the name.
     */
    public byte[] advertisingData() {
        final byte[] nameBytes = name.getBytes();
        final ByteBuffer buffer = ByteBuffer.allocate(3 + 18 + 2 + packet.length + 2 + nameBytes.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{2, 0x01, 0x06});
        buffer.put((byte) 17).put((byte) 0x07)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        buffer.put((byte) (packet.length + 1)).put((byte) 0xFF).put(packet);
        buffer.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return buffer.array();
    }

    /**
     * One advertisement, received at the given RSSI by every scan that runs.
     */
    public void advertise(int rssi) {
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), rssi,
                SystemClock.elapsedRealtimeNanos());
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void accept(BluetoothGatt gatt) {
        final BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        final BluetoothGattCallback phone = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                transcript.add(newState == 2 ? "connected" : "disconnected");
                phone.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                phone.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                phone.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(gatt, descriptor, status);
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
                    transcript.add("subscribed");
                    answer.reset();
                    send(gatt, phone, characteristic);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                final byte[] fragment = written.getValue();
                transcript.add("phone -> reader " + HexUtils.toHex(fragment).toUpperCase());
                phone.onCharacteristicWrite(gatt, written, status);
                answer.write(fragment, 1, fragment.length - 1);
                final int type = fragment[0] & 0xE0;
                if (type == 0x40 || type == 0xC0) {
                    final byte[] apduAnswer = answer.toByteArray();
                    final boolean granted = apduAnswer.length >= 2 && apduAnswer[apduAnswer.length - 2] == (byte) 0x90
                            && apduAnswer[apduAnswer.length - 1] == 0;
                    transcript.add("answer " + HexUtils.toHex(apduAnswer).toUpperCase());
                    sendFragment(gatt, phone, characteristic, new byte[]{(byte) 0xE1, (byte) (granted ? 1 : 2)});
                    shadowOf(gatt).notifyDisconnection(address);
                }
            }
        });
        shadowOf(gatt).notifyConnection(address);
    }

    /**
     * Sends the SELECT in fragments: INITIAL, INTERMEDIATE, FINAL, or one STAND_ALONE.
     */
    private void send(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic characteristic) {
        final int count = (SELECT.length + fragmentSize - 1) / fragmentSize;
        for (int i = 0; i < count; i++) {
            final int type = count == 1 ? 0xC0 : i == 0 ? 0x80 : i == count - 1 ? 0x40 : 0x00;
            final byte[] body = Arrays.copyOfRange(SELECT, i * fragmentSize, Math.min(SELECT.length, (i + 1) * fragmentSize));
            final byte[] fragment = new byte[body.length + 1];
            fragment[0] = (byte) (type | (count - 1 - i));
            System.arraycopy(body, 0, fragment, 1, body.length);
            sendFragment(gatt, phone, characteristic, fragment);
        }
    }

    private void sendFragment(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic characteristic, byte[] fragment) {
        transcript.add("reader -> phone " + HexUtils.toHex(fragment).toUpperCase());
        characteristic.setValue(fragment);
        phone.onCharacteristicChanged(gatt, characteristic);
    }
}
