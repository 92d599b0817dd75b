/*
 * Robolectric tests of the device list. Each test turns on a shadow Bluetooth adapter with all
 * scan permissions granted and starts MainActivity, with fake advertisements fed through the
 * shadow LE scanner. The tests check that a device is listed once with its latest rssi and client
 * id, that tapping a row stops the scan and opens SettingActivity with the device's extras, and
 * that pausing and resuming the screen stop and restart the scan.
 */
package com.example.pricetag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.example.pricetag.adapter.RecyclerViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // All three permissions are granted, so hasScanPermissions holds on either branch of
        // scanPermissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow adapter is turned on before any screen starts.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    }

    /** An advertisement whose manufacturer-specific data carries the client id, or none. */
    private ScanResult advertisement(String address, String name, int rssi, String clientId) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        byte[] payload = clientId == null ? new byte[0] : clientId.getBytes(StandardCharsets.UTF_8);
        // Builds one AD structure: a length byte, type 0xff (manufacturer-specific data), a
        // two-byte company id with its low byte first, then the payload. For example, "C1001" is 5
        // bytes, so the array holds 9 bytes and its length byte is 8.
        byte[] bytes = new byte[payload.length + 4];
        bytes[0] = (byte) (payload.length + 3);
        bytes[1] = (byte) 0xff;
        bytes[2] = 0x59;
        System.arraycopy(payload, 0, bytes, 4, payload.length);
        // Without a client id, the record parses from an empty array and carries no manufacturer
        // data, so the row's client id stays empty.
        ScanRecord record = ScanRecord.parseFromBytes(clientId == null ? new byte[0] : bytes);
        return new ScanResult(device, record, rssi, 0);
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private RecyclerView start(ScanResult... results) {
        for (ScanResult result : results) {
            // Results are queued on the shadow scanner before the screen starts, and the test
            // expects the scan started in onResume to report them.
            scanner().addScanResult(result);
        }
        // setup() runs create, start and resume, so by now the scan has started.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work posted to the main looper, such as scan callbacks and adapter updates.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().findViewById(R.id.recycler_view);
    }

    /** The row that the list shows at that position, bound afresh. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerViewHolder> adapter = list.getAdapter();
        // A new holder is made and bound on each call, so the row reflects the current data
        // without waiting for layout.
        RecyclerViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.getConvertView();
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachDeviceOnceWithItsClientIdAndLatestRssi() {
        RecyclerView list = start(advertisement("AA:BB:CC:DD:EE:01", "PT-01", -70, "C1001"));
        // Later advertisements reach the running scan in this order.
        for (ScanResult later : Arrays.asList(advertisement("AA:BB:CC:DD:EE:02", "PT-02", -50, null),
                advertisement("AA:BB:CC:DD:EE:01", "PT-01", -60, "C1001"))) {
            // The advertisements are handed to every callback registered on the scanner, just as a
            // running scan would deliver them.
            for (ScanCallback callback : scanner().getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, later);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Two rows, not three: the second advertisement from AA..:01 updates its row instead of
        // adding one.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("PT-01", text(first, R.id.tv_name));
        assertEquals("C1001", text(first, R.id.tv_clientid));
        // The rssi shown is -60, from the later advertisement, which replaced the first one's -70.
        assertEquals("-60dBm", text(first, R.id.tv_rssi));
        ImageView signal = first.findViewById(R.id.iv_rssi);
        assertEquals(R.drawable.s3, shadowOf(signal.getDrawable()).getCreatedFromResId());
        // The device that advertised no client id is expected to show "Unknown".
        assertEquals("Unknown", text(row(list, 1), R.id.tv_clientid));
    }

    @Test
    public void tappingARowStopsTheScanAndOpensItsSettings() {
        RecyclerView list = start(advertisement("AA:BB:CC:DD:EE:01", "PT-01", -60, "C1001"));
        assertTrue(Ble.getInstance().isScanning());

        // The click listener is attached during binding, which is why a freshly bound row can be
        // clicked.
        row(list, 0).performClick();

        assertFalse(Ble.getInstance().isScanning());
        // Stopping must also unregister the scan callback from the scanner.
        assertTrue(scanner().getScanCallbacks().isEmpty());
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // The device extra is read back as a BleDevice, the type that BleRssiDevice travels as.
        BleDevice device = intent.getParcelableExtra(SettingActivity.EXTRA_DEVICE);
        assertEquals("AA:BB:CC:DD:EE:01", device.getBleAddress());
        assertEquals("PT-01", intent.getStringExtra(SettingActivity.EXTRA_BLENAME));
        assertEquals("C1001", intent.getStringExtra(SettingActivity.EXTRA_BLECLIENTID));
    }

    @Test
    public void theScanStopsWhileTheScreenIsLeft() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // Pausing must unregister the scan callback.
        controller.pause();
        assertTrue(scanner().getScanCallbacks().isEmpty());

        controller.resume();
        // Resuming registers exactly one callback again, not a second one beside an old one.
        assertEquals(1, scanner().getScanCallbacks().size());
    }
}
