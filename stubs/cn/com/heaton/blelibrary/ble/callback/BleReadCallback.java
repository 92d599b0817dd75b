// Stand-in for the BLE library cn.com.heaton.blelibrary.ble, which no registry here serves.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Hears a value read from the device.
 */
public abstract class BleReadCallback<T> {

    public void onReadSuccess(T device, BluetoothGattCharacteristic characteristic) {
    }
}
