// Stand-in for the BLE library cn.com.heaton.blelibrary.ble, which no registry here serves.
package cn.com.heaton.blelibrary.ble.model;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;

/**
 * The advertisement of a scanned device, read from the platform's scan record.
 */
public class ScanRecord {

    private final android.bluetooth.le.ScanRecord record;

    public ScanRecord(android.bluetooth.le.ScanRecord record) {
        this.record = record;
    }

    public int getAdvertiseFlags() {
        return record.getAdvertiseFlags();
    }

    public List<ParcelUuid> getServiceUuids() {
        return record.getServiceUuids();
    }

    public String getDeviceName() {
        return record.getDeviceName();
    }

    /**
     * Manufacturer id to payload; empty, never null, when the advertisement has none.
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        SparseArray<byte[]> data = record.getManufacturerSpecificData();
        return data == null ? new SparseArray<>() : data;
    }

    @Override
    public String toString() {
        return record.toString();
    }
}
