/*
 * Scans for nearby BLE devices only while the screen is in front and lists each one once. onCreate
 * wires the RecyclerView to a ScanAdapter built over the devices list, initialises the Ble library
 * and asks for any missing permissions. onResume starts the scan only when every permission is
 * held, and onPause stops it. The scan callback edits that same list and tells the adapter which
 * index changed, so list indexes and row positions must stay in step.
 */
package com.example.pricetag;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;

import com.example.pricetag.adapter.ScanAdapter;
import com.example.pricetag.bean.BleRssiDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the BLE price tags around, one row a device; tapping a row opens its settings.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Only the scan callback adds to or edits this list, and it never reorders it, so an index
     * here is also the row's adapter position.
     */
    private final List<BleRssiDevice> devices = new ArrayList<>();
    private ScanAdapter adapter;
    private Ble<BleDevice> ble;

    // Each device is listed once, by address; a later advertisement refreshes its rssi.
    private final BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
            // Linear search by address. For example, if AA..:01 is at index 0 and advertises again
            // at -60, only index 0 is updated and redrawn, and no new row is made.
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getBleAddress().equals(device.getAddress())) {
                    devices.get(i).setRssi(rssi);
                    adapter.notifyItemChanged(i);
                    return;
                }
            }
            // setScanRecord also reads the client id from the advertisement, so it must be given
            // the record before the row is first shown.
            BleRssiDevice found = new BleRssiDevice(device.getAddress(), device.getName());
            found.setRssi(rssi);
            found.setScanRecord(scanRecord);
            devices.add(found);
            // The new device is appended, so its position is the last index, size() - 1.
            adapter.notifyItemInserted(devices.size() - 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ScanAdapter(this, devices);
        recyclerView.setAdapter(adapter);

        // The library singleton has to be initialised before onResume can start a scan.
        ble = Ble.getInstance();
        ble.init(this);
        // No result handler is shown; the scan starts on a later onResume once every permission is
        // granted.
        if (!hasScanPermissions()) {
            ActivityCompat.requestPermissions(this, scanPermissions(), 1);
        }
    }

    // The permission dialog pauses the screen, so a grant is picked up here as well.
    @Override
    protected void onResume() {
        super.onResume();
        if (hasScanPermissions()) {
            ble.startScan(scanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guarded so that stopScan runs only when a scan is actually running, for example when no
        // scan was started for lack of permissions.
        if (ble.isScanning()) {
            ble.stopScan();
        }
    }

    private static String[] scanPermissions() {
        // From Android 12 (S) on, scanning and connecting need their own runtime permissions as
        // well as location; earlier releases need location alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean hasScanPermissions() {
        // Returns false on the first permission that is not granted, so one denial is enough to
        // stop the scan from starting.
        for (String permission : scanPermissions()) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
