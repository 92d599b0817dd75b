// Stand-in for the BLE library cn.com.heaton.blelibrary.ble, which no registry here serves.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Hears the notifications of a device.
 */
public abstract class BleNotifyCallback<T> {

    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);

    public void onNotifySuccess(T device) {
    }
}
