// Stand-in for the BLE library cn.com.heaton.blelibrary.ble, which no registry here serves.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

/**
 * Hears the link of a device: each state change, then, once connected, its services and readiness.
 */
public abstract class BleConnectCallback<T> {

    public abstract void onConnectionChanged(T device);

    public void onConnectFailed(T device, int errorCode) {
    }

    public void onConnectCancel(T device) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    /**
     * The services are known: the device takes writes and notifications from now on.
     */
    public void onReady(T device) {
    }
}
