/*
 * Stand-in for the smart air bed's controller, a device that is not rebuilt here (test scope: the
 * start and the tests). Through Robolectric's Bluetooth shadows it advertises the bed's service to
 * the app's scan, accepts the app's connection, and answers each MSP command frame the app writes
 * with a status frame in which every chamber that the command names has reached its new set value
 * at once; the others keep theirs. See README.md, "Stand-ins".
 */
package com.jx.sleepxy.stubs;

import static org.robolectric.Shadows.shadowOf;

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
import android.os.Handler;
import android.os.Looper;

import com.jx.sleepxy.protocol.MSPProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class BedStandIn {

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every command frame the bed accepted, in order. */
    public final List<byte[]> commands = new ArrayList<>();
    /** Current left, right hardness, left, right waist, then the set values in the same order. */
    private final byte[] status = new byte[8];
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("C8:FD:19:00:00:01");
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;

    /** Advertises the bed's service: to the scans running now and to those started later. */
    public void advertise() {
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{2, 1, 6, 3, 3, (byte) 0xe0, (byte) 0xff});
        ScanResult result = new ScanResult(device, record, -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The bed drops the link; it goes on advertising. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] reply = answer(c.getValue());
                if (reply != null) {
                    handler.post(() -> {
                        c.setValue(reply);
                        app.onCharacteristicChanged(g, c, reply);
                    });
                }
            }
        });
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private byte[] answer(byte[] frame) {
        int size = frame[3] & 0xff;
        int command = frame[4] & 0xff;
        if (frame[0] != '$' || frame[1] != 'M' || frame[2] != '<' || size != frame.length - 6
                || frame[frame.length - 1] != xor(frame, 3, frame.length - 1)
                || (command != MSPProtocol.MSP_SET_CHONGQI || size != 2) && (command != MSPProtocol.MSP_SET_HARDNESS || size != 4)) {
            return null;
        }
        commands.add(frame);
        for (int i = 0; i < size; i++) {
            status[i] = frame[5 + i];
            status[4 + i] = frame[5 + i];
        }
        byte[] reply = new byte[14];
        reply[0] = '$';
        reply[1] = 'M';
        reply[2] = '>';
        reply[3] = 8;
        reply[4] = (byte) MSPProtocol.MSP_STATUS;
        System.arraycopy(status, 0, reply, 5, 8);
        reply[13] = xor(reply, 3, 13);
        return reply;
    }

    private static byte xor(byte[] bytes, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum ^= bytes[i];
        }
        return sum;
    }
}
