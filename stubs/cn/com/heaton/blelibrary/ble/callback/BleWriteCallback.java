// Stand-in for the BLE library cn.com.heaton.blelibrary.ble, which no registry here serves.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Hears that a write reached the device.
 */
public abstract class BleWriteCallback<T> {

    public abstract void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic);
}
