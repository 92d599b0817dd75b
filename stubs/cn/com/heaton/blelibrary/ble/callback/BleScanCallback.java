// Stand-in for the BLE library cn.com.heaton.blelibrary.ble, which no registry here serves.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothDevice;

import cn.com.heaton.blelibrary.ble.model.ScanRecord;

/**
 * Hears each advertisement that a scan receives, on the main thread.
 */
public abstract class BleScanCallback {

    public abstract void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord);
}
