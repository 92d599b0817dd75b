/*
 * Robolectric tests of SettingActivity against a simulated GATT link. setUp starts the screen for
 * one device and gives the screen's GATT a service with a notify characteristic and a write
 * characteristic. It reports the link as connected, then wraps the library's GATT callback so that
 * each written value is recorded as a frame before being passed on. Tests press the screen's
 * buttons or call its public commands, then check the recorded frames (prefix, JSON body, CRLF
 * ending), toasts, view visibility and saved form state. Add device runs against a MockWebServer,
 * and the Wi-Fi picker runs against shadowed WifiManager scan results.
 */
package com.example.pricetag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.example.pricetag.ui.RoundedRectProgressBar;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The settings screen against a price tag that the Bluetooth shadows play, linked through the
 * BLE library's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Sent in the Intent and used again to look up the remote device whose GATT the screen opened.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * Prefix of each settings frame. json() removes it before parsing.
     */
    private static final String PREFIX = "+SET-DEVICE:";

    private Application app;
    private BluetoothDevice remote;
    /**
     * The GATT that the screen itself opened while it started.
     */
    private BluetoothGatt gatt;
    /**
     * Kept so the notification test can set its value and push it through the library callback.
     */
    private BluetoothGattCharacteristic notifier;
    /** The library's own GATT callback, behind the recorder of frames. */
    private BluetoothGattCallback link;
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;
    /** Every frame that the tag received, in order. */
    private final List<String> frames = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The library must be initialised before the screen starts, because the test does not go
        // through MainActivity.
        Ble.getInstance().init(app);
        controller = start();
        activity = controller.get();

        remote = adapter.getRemoteDevice(ADDRESS);
        // get(0) assumes the screen connected to ADDRESS during setup(); otherwise the list is
        // empty and setUp fails here.
        gatt = shadowOf(remote).getBluetoothGatts().get(0);
        // One primary service with a notify characteristic and a write characteristic. The test
        // does not fix their UUIDs.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifier = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notifier);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is made discoverable and its notifications allowed, so service discovery and
        // enabling notifications succeed on this shadow GATT.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifier);
        // The connection is reported before the wrapper is installed, so this first event goes
        // straight to the library's callback.
        link(BluetoothProfile.STATE_CONNECTED);

        link = shadowOf(gatt).getGattCallback();
        // The wrapper overrides only connection changes and writes. Other events, such as
        // notifications, are not forwarded, so the notification test calls link directly.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                link.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Each frame is recorded before being forwarded, so frames keeps the order of the
                // writes.
                frames.add(new String(c.getValue(), StandardCharsets.UTF_8));
                link.onCharacteristicWrite(g, c, status);
            }
        });
    }

    private ActivityController<SettingActivity> start() {
        // The same three extras that tapping a row in MainActivity sends.
        Intent intent = new Intent(app, SettingActivity.class)
                .putExtra(SettingActivity.EXTRA_DEVICE, new BleDevice(ADDRESS, "PT-01"))
                .putExtra(SettingActivity.EXTRA_BLENAME, "PT-01")
                .putExtra(SettingActivity.EXTRA_BLECLIENTID, "C1001");
        return Robolectric.buildActivity(SettingActivity.class, intent).setup();
    }

    private void link(int state) {
        // Reports a successful change to the given state, then runs the main looper so the screen
        // reacts.
        shadowOf(remote).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's work until a toast shows, for at most two seconds. */
    private static void awaitToast() throws InterruptedException {
        // Up to 100 rounds of 20 ms, or 2 seconds in all, stopping as soon as any toast exists.
        // The sleep gives background threads time to post their replies.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private void click(int id) {
        // The looper is run after each click, so work the click posted has finished before the
        // test asserts.
        activity.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int progress(int id) {
        return ((RoundedRectProgressBar) activity.findViewById(id)).progress;
    }

    /** The frame's JSON after its prefix. */
    private static JSONObject json(String frame) throws Exception {
        // The frame itself is the failure message, so a wrong prefix or missing CRLF shows the
        // whole frame.
        assertTrue(frame, frame.startsWith(PREFIX) && frame.endsWith("\r\n"));
        return new JSONObject(frame.substring(PREFIX.length()));
    }

    /** The member that each frame sets, in the order that they were written. */
    private List<String> members() throws Exception {
        List<String> members = new ArrayList<>();
        for (String frame : frames) {
            // Takes the first key the parsed object yields. The assertions expect it to be the
            // setting's member, not Token.
            Iterator<String> keys = json(frame).keys();
            members.add(keys.next());
        }
        return members;
    }

    @Test
    public void statusFollowsTheLink() {
        ImageView icon = activity.findViewById(R.id.iv_client_status);
        // The status line is the Bluetooth name from the Intent plus the link state, with a
        // matching icon.
        assertEquals("PT-01 Connected", text(R.id.tv_ble_status));
        assertEquals(R.drawable.ble_green, shadowOf(icon.getDrawable()).getCreatedFromResId());

        link(BluetoothProfile.STATE_DISCONNECTED);

        assertEquals("PT-01 Disconnected", text(R.id.tv_ble_status));
        assertEquals(R.drawable.ble_red, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void volumeAndBrightnessMoveByTenWithinTheirRangeAndWriteTheirFrame() throws Exception {
        // One press up reads 60, so volume moves from 50 by ten. The frame carries Volume alone
        // and an empty Token.
        click(R.id.btn_volume_up);

        assertEquals(60, progress(R.id.volume_bar));
        assertEquals(PREFIX + "{\"Hardware\":{\"Volume\":60},\"Token\":\"\"}\r\n", frames.get(0));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 6; i++) {
            click(R.id.btn_brightness_down);
        }
        assertEquals(0, progress(R.id.brightness_bar));
        // Frame 0 is the volume frame, so frames 1 to 6 are the six brightness presses: 40, 30,
        // 20, 10, 0, then 0 again. At the floor, the press still writes a frame, with 0.
        assertEquals(0, json(frames.get(6)).getJSONObject("Hardware").getInt("Brightness"));
    }

    @Test
    public void aCommandToATagThatIsNotConnectedFails() {
        // With the link down, a command writes nothing and toasts "Fail".
        link(BluetoothProfile.STATE_DISCONNECTED);

        click(R.id.btn_volume_down);

        assertEquals("Fail", ShadowToast.getTextOfLatestToast());
        assertTrue(frames.isEmpty());

        ShadowToast.reset();
        // A screen started with no extras has no device, so Set app info also fails.
        activity = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        click(R.id.btn_set_appinfo);
        assertEquals("Fail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setWifiWritesTheNetworkAsJson() throws Exception {
        // Quotes and a backslash check that the values are JSON-escaped (see WiFiSetting) and
        // parse back unchanged.
        type(R.id.txt_wifi_name, "Shop \"A\"");
        type(R.id.txt_wifi_pwd, "p@ss\\1");

        click(R.id.btn_set_wifi);

        JSONObject wifi = json(frames.get(0)).getJSONObject("WiFi");
        assertEquals("Shop \"A\"", wifi.getString("Ssid"));
        assertEquals("p@ss\\1", wifi.getString("Passwd"));
    }

    @Test
    public void eachProtocolShowsOnlyItsFields() {
        // MQTT shows the MQTT, report and task address fields and hides the query cycle.
        click(R.id.rbtn_mqtt);
        assertTrue(shown(R.id.layout_mqtt_address) && shown(R.id.layout_report_address) && shown(R.id.layout_task_address));
        assertTrue(!shown(R.id.layout_queryCycle) && !shown(R.id.tv_queryCycle));

        // HTTP shows the query cycle and task address and hides the MQTT and report address
        // fields.
        click(R.id.rbtn_http);
        assertTrue(shown(R.id.layout_queryCycle) && shown(R.id.layout_task_address));
        assertTrue(!shown(R.id.layout_mqtt_address) && !shown(R.id.tv_report_address));

        // HTTP server hides the task address, its caption, the query cycle and the MQTT address.
        click(R.id.rbtn_http_server);
        assertTrue(!shown(R.id.layout_task_address) && !shown(R.id.tv_task_address_caption)
                && !shown(R.id.layout_queryCycle) && !shown(R.id.layout_mqtt_address));
    }

    @Test
    public void submitWritesTheFramesOfTheCheckedProtocolInOrder() throws Exception {
        type(R.id.edt_appid, "id-1");
        type(R.id.edt_queryCycle, "30");

        click(R.id.rbtn_mqtt);
        click(R.id.btn_set_appinfo);
        // For MQTT, five frames are written in this order. The Application frame carries the typed
        // id, and AppProtocol carries "MQTT".
        assertEquals(Arrays.asList("Application", "AppProtocol", "MqttServer", "RemoteServer", "ItemInfoServer"), members());
        assertEquals("id-1", json(frames.get(0)).getJSONObject("Application").getString("AppID"));
        assertEquals("MQTT", json(frames.get(1)).getJSONObject("AppProtocol").getString("Protocol"));

        frames.clear();
        click(R.id.rbtn_http);
        click(R.id.btn_set_appinfo);
        // For HTTP, four frames are written, with QueryCycle last, carrying the typed 30.
        assertEquals(Arrays.asList("Application", "AppProtocol", "RemoteServer", "QueryCycle"), members());
        assertEquals(30, json(frames.get(3)).getJSONObject("QueryCycle").getInt("Cycle"));

        frames.clear();
        type(R.id.edt_queryCycle, "");
        click(R.id.btn_set_appinfo);
        // With the cycle field emptied, the frame falls back to 10.
        assertEquals(10, json(frames.get(3)).getJSONObject("QueryCycle").getInt("Cycle"));

        frames.clear();
        click(R.id.rbtn_http_server);
        click(R.id.btn_set_appinfo);
        // For HTTP server, only Application and AppProtocol are written, and the submission still
        // ends with "Done".
        assertEquals(Arrays.asList("Application", "AppProtocol"), members());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeWritesItsAddressOnlyAfterOk() throws Exception {
        type(R.id.edt_upgrade, "http://127.0.0.1/fw/1.01");
        // The first click only opens a confirmation dialog, so nothing is written until OK is
        // pressed.
        click(R.id.btn_upgrade);
        assertTrue(frames.isEmpty());

        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test polls for the toast rather than running the looper once.
        awaitToast();

        assertEquals("http://127.0.0.1/fw/1.01", json(frames.get(0)).getJSONObject("Upgrade").getString("Address"));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteWritesTheDeleteFrameWithItsToken() {
        click(R.id.btn_delete);

        // Delete writes exactly one frame, this +SET-RES delete action with the Token shown, and
        // no +SET-DEVICE frame.
        assertEquals(Arrays.asList("+SET-RES:{\"action\":\"delete\",\"Token\":\"1270\"}\r\n"), frames);
    }

    @Test
    public void commandsThatNoButtonSendsWriteTheirFrames() throws Exception {
        // Each public command returns true once its frame is written, and the four frames follow
        // call order.
        assertTrue(activity.SetDevicePassword("1234"));
        assertTrue(activity.SetBluetooth("PT-02"));
        assertTrue(activity.SetResExitWait());
        assertTrue(activity.GetInfo("AppID"));

        assertEquals("1234", json(frames.get(0)).getJSONObject("DevicePassword").getString("Password"));
        assertEquals("PT-02", json(frames.get(1)).getJSONObject("Bluetooth").getString("Newname"));
        // SetResExitWait writes a play action, and GetInfo writes a +GET-DEVICE query whose types
        // member is its argument.
        assertEquals("+SET-RES:{\"action\":\"play\",\"Token\":\"\"}\r\n", frames.get(2));
        assertEquals("+GET-DEVICE:{\"types\":\"AppID\",\"Token\":\"\"}\r\n", frames.get(3));
    }

    @Test
    public void aNotificationIsDecodedAndLogged() {
        notifier.setValue("+OK\n".getBytes(StandardCharsets.UTF_8));

        // Called on the library's callback directly, because the recording wrapper does not
        // forward notifications.
        link.onCharacteristicChanged(gatt, notifier);
        idle();

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SettingActivity")) {
            // The log expects the payload decoded as text with its trailing newline removed.
            logged |= item.msg.equals("onReadSuccess: +OK");
        }
        assertTrue(logged);
    }

    @Test
    public void theFormIsSavedOnStopAndShownAgainInANewScreen() {
        type(R.id.txt_wifi_name, "shop");
        type(R.id.edt_appid, "id-7");
        click(R.id.btn_volume_up);
        click(R.id.rbtn_mqtt);

        // The first screen is fully torn down, and a new one starts from the same Intent.
        controller.pause().stop().destroy();
        activity = start().get();

        assertEquals("shop", text(R.id.txt_wifi_name));
        assertEquals("id-7", text(R.id.edt_appid));
        // After the new start, the volume shows 60, the value set by the press before teardown.
        assertEquals(60, progress(R.id.volume_bar));
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.rbtn_mqtt)).isChecked());
        // The client id field shows the Intent's client id.
        assertEquals("C1001", text(R.id.edt_clientid));
    }

    /** Presses Add device against a server that gives the reply, and returns what it received. */
    private RecordedRequest addDevice(String username, MockResponse reply) throws Exception {
        // try-with-resources shuts the server down after each call.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(reply);
            type(R.id.edt_server_address, "http://127.0.0.1:" + server.getPort());
            type(R.id.edt_username, username);
            type(R.id.edt_clientid, "C1001");
            click(R.id.btn_adddevice);
            // Waits up to 2 seconds. Null means the screen sent nothing, and then there is no
            // toast to wait for.
            RecordedRequest request = server.takeRequest(2, TimeUnit.SECONDS);
            if (request != null) {
                awaitToast();
            }
            return request;
        }
    }

    @Test
    public void addDevicePostsTheUserAndClientIdAndToastsTheReply() throws Exception {
        RecordedRequest request = addDevice("alice", new MockResponse().setBody("{\"Message\":\"alice: C1001\"}"));

        // The request goes to this path and carries the username and client id in its JSON body.
        assertEquals("/openapi/addeasylabel", request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("alice", body.getString("username"));
        assertEquals("C1001", body.getString("clientid"));
        // The toast shows the reply's Message member.
        assertEquals("alice: C1001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addDeviceToastsTheStatusOfAFailedReply() throws Exception {
        addDevice("alice", new MockResponse().setResponseCode(404));

        // A failed status is toasted as "Error: " followed by the code.
        assertEquals("Error: 404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addDeviceWithoutAUsernameSendsNothing() throws Exception {
        // With an empty username, no request reaches the server.
        assertNull(addDevice("", new MockResponse()));
    }

    private ListView pickWifi(ScanResult... results) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        click(R.id.btn_select_wifi);
        // The picker dialog's view is the ListView of network names.
        return (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
    }

    private static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void selectWifiListsEachNetworkOnceAndFillsThePickedName() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Of four results, one repeats "shop" and one has an empty SSID. Both are dropped, which
        // leaves "shop" at 0 and "office" at 1.
        ListView list = pickWifi(network("shop", "[WPA2-PSK]"), network("", "[ESS]"),
                network("shop", "[WPA2-PSK]"), network("office", "[ESS]"));

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("office", list.getAdapter().getItem(1));

        // Picking row 1 fills in the network name and moves focus to the password field.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertEquals("office", text(R.id.txt_wifi_name));
        assertTrue(((EditText) activity.findViewById(R.id.txt_wifi_pwd)).isFocused());
    }

    @Test
    public void selectWifiListsNothingWithoutLocationPermission() {
        // Without location permission, the picker shows no entries even though a scan result
        // exists.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertEquals(0, pickWifi(network("shop", "[WPA2-PSK]")).getAdapter().getCount());
    }
}
