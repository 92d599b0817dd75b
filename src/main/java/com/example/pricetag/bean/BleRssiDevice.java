package com.example.pricetag.bean;

import android.util.SparseArray;

import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;

import java.nio.charset.StandardCharsets;

/**
 * A scanned price tag: its signal strength, its advertisement, and the client id that the
 * advertisement carries. In an Intent it travels as a BleDevice.
 */
public class BleRssiDevice extends BleDevice {

    private int rssi;
    private ScanRecord scanRecord;
    /**
     * Stays empty until an advertisement carries manufacturer data; a record without any keeps the
     * earlier id.
     */
    private String clientid = "";

    public BleRssiDevice(String address, String name) {
        super(address, name);
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    /**
     * Also takes the client id: the first manufacturer-specific payload, as UTF-8 text.
     */
    public void setScanRecord(ScanRecord scanRecord) {
        this.scanRecord = scanRecord;
        // A null record is still stored, but it leaves the client id as it was.
        SparseArray<byte[]> data = scanRecord == null ? null : scanRecord.getManufacturerSpecificData();
        if (data != null && data.size() > 0) {
            // SparseArray keeps its keys sorted, so valueAt(0) is the payload with the lowest
            // manufacturer id.
            clientid = new String(data.valueAt(0), StandardCharsets.UTF_8);
        }
    }

    public String getClientid() {
        return clientid;
    }
}
