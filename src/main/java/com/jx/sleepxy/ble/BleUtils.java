/*
 * Keeps one Bluetooth LE link to the bed. init scans for devices advertising the bed's service,
 * and the first result stops the scan and connects. Service discovery turns on notifications for
 * the bed's characteristic, and a successful descriptor write posts BleConEvent(true) and makes
 * write usable. Each notification is parsed by MSPProtocol and, when valid, announced as a local
 * ACTION_DATA_AVAILABLE broadcast. A disconnect clears the link, posts BleConEvent(false) and
 * scans again.
 */
package com.jx.sleepxy.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import com.jx.sleepxy.event.BleConEvent;
import com.jx.sleepxy.protocol.MSPProtocol;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.UUID;

/**
 * 与床的蓝牙 LE 连接：扫描床的服务，连接找到的第一张床，打开通知，写命令帧，
 * 把床上报的状态交给 MSPProtocol 并广播 ACTION_DATA_AVAILABLE
 */
public class BleUtils {

    public static final String ACTION_DATA_AVAILABLE = "com.jx.sleepxy.ACTION_DATA_AVAILABLE";
    /**
     * The service the scan filters on, and the characteristic that carries frames in both
     * directions.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the notification-enable
     * value into it lets the bed push frames.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleUtils instance;

    private final Context context;
    /**
     * Non-null from the moment a connection is requested until disconnect; scan and the scan
     * callback use it as the "link already held" flag.
     */
    private BluetoothGatt gatt;
    /**
     * Set only after notifications are confirmed, so write stays a no-op during connection and
     * discovery.
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * 由 Application 调用：蓝牙已打开则开始扫描，否则等蓝牙打开
     */
    public static void init(Context context) {
        instance = new BleUtils(context.getApplicationContext());
        // Receiver on the application context, kept for the app's lifetime, so switching Bluetooth
        // on later still starts a scan.
        instance.context.registerReceiver(instance.stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        instance.scan();
    }

    public static BleUtils getInstance() {
        return instance;
    }

    private BleUtils(Context context) {
        this.context = context;
    }

    /**
     * 十进制数转 8 位二进制数字串，如 "100" 得 "01100100"
     */
    public static String convertDecimalToBinary(String value) {
        // Only the low 8 bits are kept: 100 gives "1100100", padded with the one missing zero to
        // "01100100", and 256 gives "00000000". A value that is not a number throws
        // NumberFormatException.
        String bits = Integer.toBinaryString(Integer.parseInt(value) & 0xff);
        return "00000000".substring(bits.length()) + bits;
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                scan();
            }
        }
    };

    private void scan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // When there is no adapter, Bluetooth is off, or a link is already held, there is nothing
        // to do; the state receiver calls again when Bluetooth comes on.
        if (adapter == null || !adapter.isEnabled() || gatt != null) {
            return;
        }
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        adapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter),
                new ScanSettings.Builder().build(), scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results can still arrive after the first one; gatt being set means a connection is
            // already under way.
            if (gatt != null) {
                return;
            }
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(this);
            // autoConnect false makes this a direct connection attempt to this one device.
            gatt = result.getDevice().connectGatt(context, false, gattCallback);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services must be discovered before onServicesDiscovered can look up the
                // characteristic.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing releases this BluetoothGatt; clearing both fields makes write a no-op
                // and lets scan run again for a reconnect.
                g.close();
                gatt = null;
                characteristic = null;
                EventBus.getDefault().post(new BleConEvent(false));
                scan();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
            // If the service or characteristic is missing, or notifications cannot be enabled
            // locally, the link stays up but is never reported as connected.
            if (c == null || !g.setCharacteristicNotification(c, true)) {
                return;
            }
            BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The bed only starts notifying once this descriptor write reaches it; the result
            // arrives in onDescriptorWrite.
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // A failed write leaves characteristic null, so commands keep being dropped.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristic = descriptor.getCharacteristic();
                EventBus.getDefault().post(new BleConEvent(true));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Runs on a Bluetooth callback thread, and invalid frames are dropped without a
            // broadcast. LocalBroadcastManager delivers on the main thread, which BaseActivity
            // relies on.
            if (MSPProtocol.getInstance().parse(c.getValue())) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DATA_AVAILABLE));
            }
        }
    };

    /**
     * 写一帧命令；未连接时不发送
     */
    public void write(byte[] frame) {
        // Commands written before the link is ready are dropped, not queued.
        if (gatt == null || characteristic == null) {
            return;
        }
        characteristic.setValue(frame);
        gatt.writeCharacteristic(characteristic);
    }
}
