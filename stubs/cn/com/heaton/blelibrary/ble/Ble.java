// Stand-in for the BLE library cn.com.heaton.blelibrary.ble, which no registry here serves.
// It does the library's work over Android's own Bluetooth API.
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;

/**
 * Scans for BLE devices and keeps one GATT link a device address. Every callback is called on
 * the main thread.
 */
public final class Ble<T extends BleDevice> {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Ble<BleDevice> INSTANCE = new Ble<>();

    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private Context context;
    private BluetoothAdapter adapter;
    private Handler mainHandler;
    private ScanCallback scanCallback;

    /**
     * The link to one device address; the device is the newest copy handed to connect.
     */
    private final class Link extends BluetoothGattCallback {
        T device;
        BluetoothGatt gatt;
        int state = BleDevice.DISCONNECT;
        final List<BleConnectCallback<T>> connectCallbacks = new CopyOnWriteArrayList<>();
        BleWriteCallback<T> writeCallback;
        BleNotifyCallback<T> notifyCallback;
        BleMtuCallback<T> mtuCallback;

        /**
         * Calls each connect callback on the main thread.
         */
        void report(Consumer<BleConnectCallback<T>> call) {
            for (BleConnectCallback<T> callback : connectCallbacks) {
                post(() -> call.accept(callback));
            }
        }

        void setState(int newState) {
            state = newState;
            device.setConnectionState(newState);
            report(callback -> callback.onConnectionChanged(device));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                setState(BleDevice.CONNECTED);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                    || status != BluetoothGatt.GATT_SUCCESS) {
                boolean failed = state == BleDevice.CONNECTING;
                gatt = null;
                g.close();
                setState(BleDevice.DISCONNECT);
                if (failed) {
                    report(callback -> callback.onConnectFailed(device, status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            report(callback -> {
                callback.onServicesDiscovered(device, g);
                callback.onReady(device);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback<T> callback = notifyCallback;
            if (callback != null) {
                post(() -> callback.onChanged(device, characteristic));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback<T> callback = writeCallback;
            if (callback != null && status == BluetoothGatt.GATT_SUCCESS) {
                post(() -> callback.onWriteSuccess(device, characteristic));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            BleMtuCallback<T> callback = mtuCallback;
            if (callback != null) {
                post(() -> callback.onMtuChanged(device, mtu, status));
            }
        }

        /**
         * The first characteristic of the discovered services that has one of the properties.
         */
        BluetoothGattCharacteristic find(int properties) {
            if (gatt == null || state != BleDevice.CONNECTED) {
                return null;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if ((characteristic.getProperties() & properties) != 0) {
                        return characteristic;
                    }
                }
            }
            return null;
        }
    }

    private Ble() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() {
        return (Ble<T>) INSTANCE;
    }

    /**
     * Sets the library up on the device's Bluetooth adapter. A new application context starts
     * afresh; the same one keeps the links it has.
     */
    public void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (app == context) {
            return;
        }
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mainHandler = new Handler(Looper.getMainLooper());
        links.clear();
        scanCallback = null;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Starts a scan that reports every advertisement; false when Bluetooth is off or a scan runs.
     */
    public boolean startScan(BleScanCallback callback) {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null || scanCallback != null) {
            return false;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord() == null ? null : new ScanRecord(result.getScanRecord());
                post(() -> callback.onLeScan(result.getDevice(), result.getRssi(), record));
            }
        };
        scanner.startScan(scanCallback);
        return true;
    }

    public boolean isScanning() {
        return scanCallback != null;
    }

    /** The adapter's scanner; null before init or while Bluetooth is off. */
    private BluetoothLeScanner scanner() {
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    public void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    /**
     * Opens a GATT link to the device's address. A device that is connecting or connected gets
     * no second link; the callback hears its present state.
     */
    public void connect(T device, BleConnectCallback<T> callback) {
        Link link = links.computeIfAbsent(device.getBleAddress(), address -> new Link());
        link.device = device;
        if (!link.connectCallbacks.contains(callback)) {
            link.connectCallbacks.add(callback);
        }
        if (link.state != BleDevice.DISCONNECT) {
            device.setConnectionState(link.state);
            post(() -> callback.onConnectionChanged(device));
            return;
        }
        link.setState(BleDevice.CONNECTING);
        link.gatt = adapter.getRemoteDevice(device.getBleAddress()).connectGatt(context, false, link);
        if (link.gatt == null) {
            link.setState(BleDevice.DISCONNECT);
            post(() -> callback.onConnectFailed(device, BluetoothGatt.GATT_FAILURE));
        }
    }

    public boolean setMTU(String address, int mtu, BleMtuCallback<T> callback) {
        Link link = links.get(address);
        if (link == null || link.gatt == null) {
            return false;
        }
        link.mtuCallback = callback;
        return link.gatt.requestMtu(mtu);
    }

    /**
     * Turns notification on or off for the first characteristic that notifies.
     */
    public boolean enableNotify(T device, boolean enable, BleNotifyCallback<T> callback) {
        Link link = links.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic = link == null ? null
                : link.find(BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        if (characteristic == null || !link.gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            link.gatt.writeDescriptor(descriptor);
        }
        link.notifyCallback = enable ? callback : null;
        post(() -> callback.onNotifySuccess(link.device));
        return true;
    }

    /**
     * Writes the bytes to the first writable characteristic; false when the device is not
     * connected or has none.
     */
    public boolean write(T device, byte[] data, BleWriteCallback<T> callback) {
        Link link = links.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic = link == null ? null
                : link.find(BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        if (characteristic == null) {
            return false;
        }
        link.writeCallback = callback;
        characteristic.setValue(data);
        return link.gatt.writeCharacteristic(characteristic);
    }

    public void cancelConnecting(T device) {
        close(device, true);
    }

    public void disconnect(T device) {
        close(device, false);
    }

    private void close(T device, boolean cancel) {
        Link link = links.get(device.getBleAddress());
        if (link == null || link.gatt == null) {
            return;
        }
        BluetoothGatt gatt = link.gatt;
        link.gatt = null;
        gatt.disconnect();
        gatt.close();
        link.setState(BleDevice.DISCONNECT);
        if (cancel) {
            link.report(callback -> callback.onConnectCancel(device));
        }
    }

    /**
     * Stops further calls to the callback, whichever kind it is.
     */
    public void cancelCallback(Object callback) {
        for (Link link : links.values()) {
            link.connectCallbacks.remove(callback);
            if (link.writeCallback == callback) {
                link.writeCallback = null;
            }
            if (link.notifyCallback == callback) {
                link.notifyCallback = null;
            }
            if (link.mtuCallback == callback) {
                link.mtuCallback = null;
            }
        }
    }
}
