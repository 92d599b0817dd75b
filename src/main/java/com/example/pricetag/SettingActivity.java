/*
 * Configures a Bluetooth LE price-tag device from a form and keeps the form's contents between
 * visits. initData takes the BleDevice, name and client id from the launching intent, restores the
 * form from a Base64 string of a serialized PricetagBean in SharedPreferences, and starts the
 * connection; connectCallback shows the link state and, once the link is ready, enables
 * notifications and asks for a larger MTU. Button listeners read the form and call methods that
 * build a "+SET-DEVICE:", "+SET-RES:" or "+GET-DEVICE:" text frame and pass it to ble.write, and
 * showToastForBleWrite turns the returned boolean into a "Done" or "Fail" toast. onStop and
 * onDestroy save the form and close the link, and onRestart runs initData again. The add-device
 * button instead sends a username and client id through the presenter, whose reply arrives in
 * getAddDeviceResponse.
 */
package com.example.pricetag;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.example.pricetag.base.BaseView;
import com.example.pricetag.base.mvp.Contract;
import com.example.pricetag.base.mvp.Presenter;
import com.example.pricetag.bean.PricetagBean;
import com.example.pricetag.ui.RoundedRectProgressBar;
import com.example.pricetag.utils.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as both the settings screen and the presenter's view. Of the view callbacks at the end of
 * the class, only getAddDeviceResponse has a body.
 */
public class SettingActivity extends AppCompatActivity implements BaseView, Contract.View {
    private static final String TAG = "SettingActivity";

    /**
     * Keys for the launching intent's extras, which initData reads. The device must be put as a
     * Parcelable under EXTRA_DEVICE. The name is only used as a prefix of the status text.
     */
    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_BLENAME = "bleName";
    public static final String EXTRA_BLECLIENTID = "bleClientId";

    //Layout组件相关变量定义//
    TextView tv_ble_status;
    /**
     * The volume and brightness handlers call setProgress and then read the bar's public progress
     * field. Whatever setProgress stores, including any adjustment it makes, is the value that is
     * sent and saved.
     */
    private RoundedRectProgressBar volumeBar;
    private RoundedRectProgressBar brightnessBar;
    /**
     * The SSID is shown in a TextView, not an EditText, so it changes only through the Wi-Fi
     * picker or restored data. SetWifi takes the SSID from its text.
     */
    TextView tv_wifi_name;
    EditText edt_wifi_pwd;
    EditText edt_appid;
    EditText edt_appsecret;
    EditText edt_task_address;
    EditText edt_queryCycle;
    EditText edt_mqtt_address;
    EditText edt_iteminfo_address;
    EditText edt_upgrade_address;
    EditText edt_server_address;
    EditText edt_username;
    EditText edt_clientid;
    /**
     * These caption and container pairs are shown or hidden by protocol, in both the radio-group
     * listener and dispPricetagData.
     */
    LinearLayout layout_queryCycle;
    LinearLayout layout_task_address;
    LinearLayout layout_mqtt_address;
    LinearLayout layout_report_address;
    /**
     * The checked button picks the protocol string in the app-info handler and in
     * savePricetagData. When no button is checked, both fall back to ProHttp.
     */
    RadioGroup rg_protocol;
    RadioButton rbtn_mqtt;
    RadioButton rbtn_http;
    RadioButton rbtn_http_server;
    Button btn_set_appinfo;
    Button btn_upgrade;
    Button btn_set_wifi;
    Button btn_adddevice;
    Button btn_exit_wait;
    Button btn_delete;
    ImageView iv_client_status;

    TextView tv_queryCycle;
    TextView tv_task_address_caption;
    TextView tv_mqtt_address;
    TextView tv_report_address;

    /**
     * Rebuilt by initWifiList every time the picker opens. The picker's first index is a position
     * in this list.
     */
    final List<String> optionsWifis = new ArrayList<>();

    /**
     * May be null when the intent has no device. Every write method checks it before use.
     */
    private BleDevice bleDevice;
    private Ble<BleDevice> ble;
    private String bleName;
    private String clientid;

    /**
     * Replaced by a freshly loaded bean on every initData call. savePricetagData copies the form
     * into it before committing, so the stored copy and this field agree after each save.
     */
    PricetagBean pricetagData;
    PriceTagSettings tagSettings;
    /**
     * Created anew in each initData call, with this activity as its view.
     */
    private Contract.Presenter presenter;

    //BLE连接状态回调
    private BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {
        // The states are tested in the order connected, connecting, disconnected. A state that
        // matches none of them leaves the text and icon as they were. The log line includes the
        // name of the thread that delivered the change.
        @Override
        public void onConnectionChanged(final BleDevice device) {
            Log.e(TAG, "onConnectionChanged: " + device.getConnectionState() + Thread.currentThread().getName());
            if (device.isConnected()) {
                tv_ble_status.setText(bleName+" "+getResources().getString(R.string.device_connected));
                iv_client_status.setImageResource(R.drawable.ble_green);
            } else if (device.isConnecting()) {
                tv_ble_status.setText(bleName+" "+getResources().getString(R.string.device_connecting));
                iv_client_status.setImageResource(R.drawable.ble_yellow);
            } else if (device.isDisconnected()) {
                tv_ble_status.setText(bleName+" "+getResources().getString(R.string.device_disconnected));
                iv_client_status.setImageResource(R.drawable.ble_red);
            }
        }

        // Only logs. The status text keeps whatever onConnectionChanged last set.
        @Override
        public void onConnectFailed(BleDevice device, int errorCode) {
            super.onConnectFailed(device, errorCode);
            Log.e(TAG, "onConnectFailed: " + device.getBleName() + " " + errorCode);
        }

        @Override
        public void onConnectCancel(BleDevice device) {
            super.onConnectCancel(device);
            Log.e(TAG, "onConnectCancel: " + device.getBleName());
        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
            Log.e(TAG, "onServicesDiscovered: " + device.getBleName());
        }

        // Runs the two setup steps on separate paths. The MTU request waits 300 ms on a new
        // thread, so enableNotify below is issued first, from the callback's own thread.
        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);
            new Thread(()->{
                try {
                    Thread.sleep(300);
                    // Asks for a 500-byte MTU on this device's address. mtuCallback only hands the
                    // result to its superclass, so nothing here depends on the size that is
                    // granted.
                    ble.setMTU(device.getBleAddress(), 500, mtuCallback);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();

            // Incoming notifications are only logged, as hex and as UTF-8 text. No device reply
            // updates the form.
            ble.enableNotify(device, true, new BleNotifyCallback<BleDevice>() {

                @Override
                public void onChanged(BleDevice device, final BluetoothGattCharacteristic characteristic) {
                    UUID uuid = characteristic.getUuid();
                    BleLog.e(TAG, "onChanged==uuid:" + uuid.toString());
                    BleLog.e(TAG, "onChanged==data:" + ByteUtils.bytesToHexString(characteristic.getValue()));

                    byte[] data = characteristic.getValue();
                    BleLog.e(TAG, "onReadSuccess: " + ByteUtils.bytesToUtf8(data, data.length - 1));
                }

                @Override
                public void onNotifySuccess(BleDevice device) {
                    super.onNotifySuccess(device);
                    BleLog.e(TAG, "onNotifySuccess: " + device.getBleName());
                }
            });
        }

    };

    /**
     * Empty, so completion of a write is never observed. The "Done"/"Fail" toasts depend only on
     * the boolean that ble.write returns.
     */
    private BleWriteCallback<BleDevice> writeCallback = new BleWriteCallback<BleDevice>() {
        @Override
        public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {

        }
    };

    /**
     * Logs a read value twice: once decoded as UTF-8 and once as a list of signed byte values.
     */
    private BleReadCallback<BleDevice> readCallback = new BleReadCallback<BleDevice>() {

        @Override
        public void onReadSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
            super.onReadSuccess(device, characteristic);
            byte[] data = characteristic.getValue();

            BleLog.w(TAG, "onReadSuccess: " + new String(data, StandardCharsets.UTF_8));
            BleLog.w(TAG, "onReadSuccess: " + Arrays.toString(data));
        }
    };

    /**
     * Its only step is the superclass call. onStop and onDestroy cancel it together with the other
     * callbacks.
     */
    private BleMtuCallback<BleDevice> mtuCallback = new BleMtuCallback<BleDevice>() {
        @Override
        public void onMtuChanged(BleDevice device, int mtu, int status) {
            super.onMtuChanged(device, mtu, status);
        }

    };

    /**
     * 该静态内部类不持有外部类的引用
     */
    private static class NoLeakHandler extends Handler {

        /**
         * Holds the activity through a weak reference. The constructor is the only place it is
         * set.
         */
        WeakReference<SettingActivity> wf;

        private NoLeakHandler(SettingActivity activity) {

            wf = new WeakReference<SettingActivity>(activity);

        }

    }

    /**
     * This anonymous subclass is created in an instance field initializer, so it still refers to
     * the outer activity. That is how handleMessage reaches the views and tagSettings. Message 0
     * copies tagSettings into the form, and tagSettings must be set before that message is sent.
     */
    Handler showHandler = new NoLeakHandler(this) {

        // Only message code 0 is handled; other codes fall through the switch and do nothing.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:
                    // Copies five values from tagSettings into the form: volume, brightness, SSID,
                    // password and host. The host goes into the task-address field.
                    volumeBar.setProgress(tagSettings.getVolume());
                    brightnessBar.setProgress(tagSettings.getBrightness());
                    tv_wifi_name.setText(tagSettings.getSsid());
                    edt_wifi_pwd.setText(tagSettings.getPasswd());
                    edt_task_address.setText(tagSettings.getHost());

                    break;
            }
        }
    };

    /**
     * The order matters. initView must run first because initData writes into the views. Because
     * initListener runs last, the radio check made inside dispPricetagData happens before the
     * change listener is attached, which is why dispPricetagData sets the visibilities itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
        initListener();
    }

    private void initData() {
        // Reloads everything on every call, including from onRestart. The form is refilled from
        // the last committed save, and the client id is then overwritten from the intent.
        ble = Ble.getInstance();
        // A null device is allowed here and only skips the connect below. Every Set* method then
        // returns false, so a button shows "Fail".
        bleDevice = getIntent().getParcelableExtra(EXTRA_DEVICE);
        bleName = getIntent().getStringExtra(EXTRA_BLENAME);
        clientid = getIntent().getStringExtra(EXTRA_BLECLIENTID);
        edt_clientid.setText(clientid);
        pricetagData = getPricetagData();
        dispPricetagData(pricetagData);

        presenter = new Presenter(this);

        if (bleDevice == null) {
            return;
        }
        // Connection progress is reported only through connectCallback. The write methods return
        // false until the device reports that it is connected.
        ble.connect(bleDevice, connectCallback);
    }

    /**
     * Only binds view fields. initData and initListener both use these fields, so this must run
     * before them.
     */
    private void initView() {

        tv_ble_status = findViewById(R.id.tv_ble_status);
        volumeBar = findViewById(R.id.volume_bar);
        brightnessBar = findViewById(R.id.brightness_bar);
        tv_wifi_name = findViewById(R.id.txt_wifi_name);
        edt_wifi_pwd = findViewById(R.id.txt_wifi_pwd);
        edt_appid = findViewById(R.id.edt_appid);
        edt_appsecret = findViewById(R.id.edt_appsecret);
        edt_task_address = findViewById(R.id.edt_task_address);
        edt_mqtt_address = findViewById(R.id.edt_mqtt_address);
        edt_iteminfo_address = findViewById(R.id.edt_report_address);
        edt_queryCycle = findViewById(R.id.edt_queryCycle);
        edt_upgrade_address = findViewById(R.id.edt_upgrade);

        tv_task_address_caption = findViewById(R.id.tv_task_address_caption);
        layout_task_address = findViewById(R.id.layout_task_address);
        tv_mqtt_address = findViewById(R.id.tv_mqtt_address);
        layout_mqtt_address = findViewById(R.id.layout_mqtt_address);
        tv_queryCycle = findViewById(R.id.tv_queryCycle);
        layout_queryCycle = findViewById(R.id.layout_queryCycle);
        tv_report_address = findViewById(R.id.tv_report_address);
        layout_report_address = findViewById(R.id.layout_report_address);
        btn_set_wifi = findViewById(R.id.btn_set_wifi);

        btn_set_appinfo = findViewById(R.id.btn_set_appinfo);
        btn_upgrade = findViewById(R.id.btn_upgrade);
        edt_server_address = findViewById(R.id.edt_server_address);
        edt_username = findViewById(R.id.edt_username);
        edt_clientid = findViewById(R.id.edt_clientid);
        btn_adddevice = findViewById(R.id.btn_adddevice);

        rg_protocol = findViewById(R.id.rg_protocol);
        rbtn_mqtt = findViewById(R.id.rbtn_mqtt);
        rbtn_http = findViewById(R.id.rbtn_http);
        rbtn_http_server = findViewById(R.id.rbtn_http_server);
        btn_exit_wait = findViewById(R.id.btn_delete);
        btn_delete = findViewById(R.id.btn_delete);
        iv_client_status = findViewById(R.id.iv_client_status);


    }

    private void initListener() {
        rg_protocol.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Visibility table for the three protocols. HTTP server hides all four sections.
                // MQTT shows the MQTT, report and task sections and hides the query cycle. HTTP
                // shows the query cycle and task sections and hides the MQTT and report sections.
                // dispPricetagData repeats this table, so any change must be made in both places.
                switch (checkedId) {
                    case R.id.rbtn_http_server:
                        tv_mqtt_address.setVisibility(View.GONE);
                        layout_mqtt_address.setVisibility(View.GONE);
                        tv_report_address.setVisibility(View.GONE);
                        layout_report_address.setVisibility(View.GONE);
                        tv_queryCycle.setVisibility(View.GONE);
                        layout_queryCycle.setVisibility(View.GONE);
                        tv_task_address_caption.setVisibility(View.GONE);
                        layout_task_address.setVisibility(View.GONE);
                        break;
                    case R.id.rbtn_mqtt:
                        tv_mqtt_address.setVisibility(View.VISIBLE);
                        layout_mqtt_address.setVisibility(View.VISIBLE);
                        tv_report_address.setVisibility(View.VISIBLE);
                        layout_report_address.setVisibility(View.VISIBLE);
                        tv_queryCycle.setVisibility(View.GONE);
                        layout_queryCycle.setVisibility(View.GONE);
                        tv_task_address_caption.setVisibility(View.VISIBLE);
                        layout_task_address.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rbtn_http:
                        tv_mqtt_address.setVisibility(View.GONE);
                        layout_mqtt_address.setVisibility(View.GONE);
                        tv_report_address.setVisibility(View.GONE);
                        layout_report_address.setVisibility(View.GONE);
                        tv_queryCycle.setVisibility(View.VISIBLE);
                        layout_queryCycle.setVisibility(View.VISIBLE);
                        tv_task_address_caption.setVisibility(View.VISIBLE);
                        layout_task_address.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Leaving this way still saves the form, because finishing the activity triggers onStop
        // and onDestroy.
        findViewById(R.id.iv_back_setting).setOnClickListener(view -> finish());
        // Each tap steps the value by 10 and sends the bar's resulting progress. For example,
        // progress 50 becomes 40 and SetVolume(40) is written. The bar is changed even when the
        // write fails.
        findViewById(R.id.btn_volume_down).setOnClickListener(view -> {
            int progress = volumeBar.progress;
            volumeBar.setProgress(progress - 10);
            boolean result = SetVolume(volumeBar.progress);
            showToastForBleWrite(result);
        });

        findViewById(R.id.btn_volume_up).setOnClickListener(view -> {
            int progress = volumeBar.progress;
            volumeBar.setProgress(progress + 10);
            boolean result = SetVolume(volumeBar.progress);
            showToastForBleWrite(result);
        });

        findViewById(R.id.btn_brightness_down).setOnClickListener(view -> {
            int progress = brightnessBar.progress;
            brightnessBar.setProgress(progress - 10);
            boolean result = SetBrightness(brightnessBar.progress);
            showToastForBleWrite(result);
        });

        findViewById(R.id.btn_brightness_up).setOnClickListener(view -> {
            int progress = brightnessBar.progress;
            brightnessBar.setProgress(progress + 10);
            boolean result = SetBrightness(brightnessBar.progress);
            showToastForBleWrite(result);
        });

        // Scans on every open. Without fine-location permission, getWifiList returns an empty list
        // and the picker has nothing to offer.
        findViewById(R.id.btn_select_wifi).setOnClickListener(view -> {
            initWifiList();
            OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int options2, int options3, View v) {
                    // options1 indexes optionsWifis, which initWifiList filled just before the
                    // picker was built. Picking a network unlocks the password field, focuses it
                    // and opens the soft keyboard.
                    String ssid = optionsWifis.get(options1);
                    tv_wifi_name.setText(ssid);
                    edt_wifi_pwd.setEnabled(true);
                    edt_wifi_pwd.setFocusable(true);
                    edt_wifi_pwd.setFocusableInTouchMode(true);
                    edt_wifi_pwd.requestFocus();
                    //焦点定位在输入框，并显示软键盘
                    InputMethodManager inputManager =(InputMethodManager)edt_wifi_pwd.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(edt_wifi_pwd, 0);
                }
            })
                    .setTitleText(getResources().getString(R.string.set_wifi_btn_select_wifi))
                    .setContentTextSize(16)
                    .build();
            pvOptions.setPicker(optionsWifis);
            pvOptions.show();
        });

        findViewById(R.id.btn_set_wifi).setOnClickListener(view -> {
            // If no network was picked in this session, the SSID sent is whatever text the field
            // holds, such as a restored value.
            boolean result = SetWifi(tv_wifi_name.getText().toString(), edt_wifi_pwd.getText().toString());
            showToastForBleWrite(result);
        });

        // Sends a sequence of writes, each followed by a 100 ms pause on the thread handling the
        // click. MQTT sends five frames: application, protocol, MQTT server, remote server and
        // item-info server. HTTP sends four: application, protocol, remote server and query cycle.
        // HTTP server stops after the first two.
        findViewById(R.id.btn_set_appinfo).setOnClickListener(view -> {
            boolean result;
            result = SetApplication(edt_appid.getText().toString(), edt_appsecret.getText().toString());
            delay(100);

            // Starts as ProHttp, so when no radio button is checked the HTTP branch runs.
            String Protocol = PricetagBean.ProHttp;
            switch (rg_protocol.getCheckedRadioButtonId()) {
                case R.id.rbtn_http:
                    Protocol = PricetagBean.ProHttp;
                    break;
                case R.id.rbtn_http_server:
                    Protocol = PricetagBean.ProHttp_server;
                    break;
                case R.id.rbtn_mqtt:
                    Protocol = PricetagBean.ProMqtt;
                    break;
            }

            // The &= operator on booleans evaluates its right side every time. Later writes are
            // still attempted after an earlier one fails, and only the final toast reflects the
            // failure.
            result &= SetAppProtocol(Protocol);
            delay(100);
            // The HTTP-server protocol needs only the application and protocol frames, so the
            // toast is shown here and the server fields are not sent.
            if(Protocol.equals(PricetagBean.ProHttp_server)) {
                showToastForBleWrite(result);
                return;
            }

            if(Protocol.equals(PricetagBean.ProMqtt)) {
                result &= SetMqttServer(edt_mqtt_address.getText().toString());
                delay(100);
            }

            result &= SetRemoteServer(edt_task_address.getText().toString());
            delay(100);

            if(Protocol.equals(PricetagBean.ProHttp)) {
                // An empty or non-numeric field sends 10, the default that savePricetagData keeps.
                int queryCycle = 10;
                try {
                    queryCycle = Integer.parseInt(edt_queryCycle.getText().toString(), 10);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Negative numbers parse successfully and are sent unchanged. Only text that
                // cannot be parsed falls back to 10.
                result &= SetQueryCycle(queryCycle);
                delay(100);
            }

            if(Protocol.equals(PricetagBean.ProMqtt)) {
                result &= SetItemInfoServer(edt_iteminfo_address.getText().toString());
                delay(100);
            }

            // "Done" shows only when every write succeeded.
            showToastForBleWrite(result);
        });

        // The write runs only after OK is pressed in the dialog, and then on a new thread.
        // showToastForBleWrite posts its toast to the UI thread, so it works from there.
        findViewById(R.id.btn_upgrade).setOnClickListener(view -> {
            showAskAlert("", getResources().getString(R.string.ask_firmware_upgrade), () -> {
                boolean result = SetUpgrade(edt_upgrade_address.getText().toString());
                showToastForBleWrite(result);
            });
        });

        findViewById(R.id.btn_adddevice).setOnClickListener(view -> {
            // An empty username returns silently, with no request and no toast. The client id is
            // read from the editable field, not from the intent extra.
            if(edt_username.getText().toString().isEmpty()) return;
            doPostAddEasyLabel(edt_username.getText().toString(),edt_clientid.getText().toString());
        });

        findViewById(R.id.btn_delete).setOnClickListener(view -> {

            // Sends the delete frame and shows the usual "Done"/"Fail" toast.
            boolean result = clearDeviceRes();
            showToastForBleWrite(result);

        });

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // initData runs again after every return from the background, because onStop
        // disconnects. onCreate makes the first call.
        initData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving here rather than only in onDestroy keeps the form contents when the screen is
        // left without being destroyed. The onRestart reload depends on this save.
        savePricetagData(pricetagData);

        //Close Bluetooth connection//
        if(bleDevice==null){
            return;
        }
        // Cancels a pending connection or disconnects an open one. In any other state the link is
        // left alone, but the callbacks are still unregistered.
        if(bleDevice.isConnecting()){
            ble.cancelConnecting(bleDevice);
        } else if(bleDevice.isConnected()){
            ble.disconnect(bleDevice);
        }
        ble.cancelCallback(connectCallback);
        ble.cancelCallback(writeCallback);
        ble.cancelCallback(mtuCallback);
    }

    @Override
    protected void onDestroy() {
        // Repeats the save and teardown from onStop. Running them twice is harmless: the save
        // rewrites the same preference key, and the checks use the device's current state.
        super.onDestroy();
        savePricetagData(pricetagData);

        //Close Bluetooth connection//
        if(bleDevice==null){
            return;
        }
        if(bleDevice.isConnecting()){
            ble.cancelConnecting(bleDevice);
        } else if(bleDevice.isConnected()){
            ble.disconnect(bleDevice);
        }
        ble.cancelCallback(connectCallback);
        ble.cancelCallback(writeCallback);
        ble.cancelCallback(mtuCallback);
    }


    /**
     * Its result becomes the quoted Token value in every frame built below. clearDeviceRes
     * replaces it with its own constant.
     */
    public String CreateToken() {
        return "";
    }

    /**
     * Returns false without writing when there is no device or it is not connected. If UTF-8
     * encoding failed, data would stay null and be passed to write.
     */
    public boolean SetWifi(String ssid, String password) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }

        WiFiSetting setting = new WiFiSetting();
        setting.setSsid(ssid);
        setting.setPasswd(password);
        String token = CreateToken();
        // The command frame is a prefix followed by a JSON object built from the setting's
        // toString, plus a Token field, ending with CRLF. For example:
        // +SET-DEVICE:{...,"Token":""}\r\n.
        String str = "+SET-DEVICE:"+"{"+setting+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Builds the body from toVolume() rather than toString(), so the frame carries only what that
     * method renders of the HardwareSetting. The value passed in is the volume bar's progress.
     */
    public boolean SetVolume(int volume) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }

        HardwareSetting setting = new HardwareSetting();
        setting.setVolume(volume);
        String token = CreateToken();
        String str = "+SET-DEVICE:"+"{"+setting.toVolume()+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);

    }

    /**
     * Same framing as SetVolume, but the body comes from toBrightness(). The brightness bar's
     * progress is passed in.
     */
    public boolean SetBrightness(int brightness) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }

        HardwareSetting setting = new HardwareSetting();
        setting.setBrightness(brightness);
        String token = CreateToken();
        String str = "+SET-DEVICE:"+"{"+setting.toBrightness()+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Called first in the app-info sequence with the App ID and App Secret fields. Its result
     * seeds the combined result that the following writes AND into.
     */
    public boolean SetApplication(String appID, String appsecret) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }
        ApplicationSetting setting = new ApplicationSetting();
        setting.setAppID(appID);
        setting.setAppSecret(appsecret);
        String token = CreateToken();
        String str = "+SET-DEVICE:"+"{"+setting+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Receives one of the three PricetagBean protocol constants, chosen from the checked radio
     * button.
     */
    public boolean SetAppProtocol(String protocol) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }
        AppProtocolSetting setting = new AppProtocolSetting();
        setting.setProtocol(protocol);
        String token = CreateToken();
        String str = "+SET-DEVICE:"+"{"+setting+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Receives the task-address field. It is sent for both MQTT and HTTP, but not for HTTP server.
     */
    public boolean SetRemoteServer(String hosts) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }
        RemoteServerSetting setting = new RemoteServerSetting();
        setting.setHosts(hosts);
        String token = CreateToken();
        String str = "+SET-DEVICE:"+"{"+setting+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Sent only when MQTT is selected, with the MQTT address field.
     */
    public boolean SetMqttServer(String hosts) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }
        MqttServerSetting setting = new MqttServerSetting();
        setting.setHosts(hosts);
        String token = CreateToken();
        String str = "+SET-DEVICE:"+"{"+setting+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Sent only when MQTT is selected. The value comes from the field bound to the report-address
     * view.
     */
    public boolean SetItemInfoServer(String hosts) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }
        ItemInfoServerSetting setting = new ItemInfoServerSetting();
        setting.setHosts(hosts);
        String token = CreateToken();
        String str = "+SET-DEVICE:"+"{"+setting+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Sends a DevicePasswordSetting in the same framing as the other setters.
     */
    public boolean SetDevicePassword(String password) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }
        DevicePasswordSetting setting = new DevicePasswordSetting();
        setting.setPassword(password);
        String token = CreateToken();
        String str = "+SET-DEVICE:"+"{"+setting+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Sends a BluetoothSetting carrying a new name, in the same framing.
     */
    public boolean SetBluetooth(String newname) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }
        BluetoothSetting setting = new BluetoothSetting();
        setting.setNewname(newname);
        String token = CreateToken();
        String str = "+SET-DEVICE:"+"{"+setting+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Receives either the parsed query-cycle field or the fallback value 10.
     */
    public boolean SetQueryCycle(int cycle) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }
        QueryCycleSetting setting = new QueryCycleSetting();
        setting.setCycle(cycle);
        String token = CreateToken();
        String str = "+SET-DEVICE:"+"{"+setting+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Reached from the upgrade dialog's worker thread, so it runs off the UI thread. The address
     * comes from the upgrade field.
     */
    public boolean SetUpgrade(String address) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }
        UpgradeSetting setting = new UpgradeSetting();
        setting.setAddress(address);
        String token = CreateToken();
        String str = "+SET-DEVICE:"+"{"+setting+",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Builds the body by hand instead of from a setting object. It uses the "+SET-RES:" prefix
     * with action "play".
     */
    public boolean SetResExitWait() {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }

        String token = CreateToken();
        String str = "+SET-RES:"+"{\"action\":\"play\",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Uses the "+SET-RES:" prefix with action "delete", and the token from CreateToken is
     * overwritten by a fixed value. The frame is logged as text and as hex before it is written.
     */
    public boolean clearDeviceRes() {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }

        String token = CreateToken();
        token = "1270";
        String str = "+SET-RES:"+"{\"action\":\"delete\",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i("clearDeviceRes", str);
        Log.i("clearDeviceRes", ByteUtils.bytesToHexString(data));
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Uses the "+GET-DEVICE:" prefix and asks for the AppID type. Any reply would reach only the
     * notify callback, which logs it.
     */
    public boolean GetInfo(String type) {
        if(bleDevice == null || !bleDevice.isConnected()) {
            return false;
        }

        String token = CreateToken();
        String str = "+GET-DEVICE:"+"{\"types\":\"AppID\",\"Token\":\""+token+"\""+"}"+"\r\n";
        byte[] data = null;
        try {
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ble.write(bleDevice, data, writeCallback);
    }

    /**
     * Builds the request address by appending "/openapi/addeasylabel" to the server field's text.
     * For example, if the field holds S, the request goes to S/openapi/addeasylabel, and a
     * trailing slash in S gives a double slash. The body map has two keys, username and clientid.
     */
    private void doPostAddEasyLabel(String username, String clientid) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("username", username);
        map.put("clientid", clientid);
        String server_address = edt_server_address.getText().toString();
        presenter.addDeviceRequest(server_address + "/openapi/addeasylabel", map);
    }


    /**
     * Fills the form from the bean. Each text field is set only when its guard passes, otherwise
     * the layout's text stays. Query cycle, volume and brightness are always set. getAppProtocol
     * must not return null, because equals is called on it.
     */
    private void dispPricetagData(PricetagBean pricetagData) {

        if(pricetagData.getWifiSSID() != "")         tv_wifi_name.setText(pricetagData.getWifiSSID());
        if(pricetagData.getWifiPassword() != "")     edt_wifi_pwd.setText(pricetagData.getWifiPassword());
        if(pricetagData.getAppID() != "")            edt_appid.setText(pricetagData.getAppID());
        if(pricetagData.getAppSecret() != "")        edt_appsecret.setText(pricetagData.getAppSecret());
        if(pricetagData.getTaskAddress() != "")      edt_task_address.setText(pricetagData.getTaskAddress());

        edt_queryCycle.setText(String.valueOf(pricetagData.getQueryCycle()));

        if(pricetagData.getMqttAddress() != "")      edt_mqtt_address.setText(pricetagData.getMqttAddress());
        if(pricetagData.getIteminfoAddress() != "")  edt_iteminfo_address.setText(pricetagData.getIteminfoAddress());
        if(pricetagData.getUpgradeAddress() != "")   edt_upgrade_address.setText(pricetagData.getUpgradeAddress());

        volumeBar.setProgress(pricetagData.getVolume());
        brightnessBar.setProgress(pricetagData.getBrightness());

        // Applies the same visibility table as the radio-group listener. A protocol string that
        // matches none of the three constants leaves both the radio state and the visibilities as
        // the layout defined them.
        if(pricetagData.getAppProtocol().equals(PricetagBean.ProMqtt)) {
            rbtn_mqtt.setChecked(true);
            tv_mqtt_address.setVisibility(View.VISIBLE);
            layout_mqtt_address.setVisibility(View.VISIBLE);
            tv_report_address.setVisibility(View.VISIBLE);
            layout_report_address.setVisibility(View.VISIBLE);

            tv_queryCycle.setVisibility(View.GONE);
            layout_queryCycle.setVisibility(View.GONE);
            tv_task_address_caption.setVisibility(View.VISIBLE);
            layout_task_address.setVisibility(View.VISIBLE);
        } else if (pricetagData.getAppProtocol().equals(PricetagBean.ProHttp)) {
            rbtn_http.setChecked(true);
            tv_mqtt_address.setVisibility(View.GONE);
            layout_mqtt_address.setVisibility(View.GONE);
            tv_report_address.setVisibility(View.GONE);
            layout_report_address.setVisibility(View.GONE);

            tv_queryCycle.setVisibility(View.VISIBLE);
            layout_queryCycle.setVisibility(View.VISIBLE);
            tv_task_address_caption.setVisibility(View.VISIBLE);
            layout_task_address.setVisibility(View.VISIBLE);
        } else if (pricetagData.getAppProtocol().equals(PricetagBean.ProHttp_server)) {
            rbtn_http_server.setChecked(true);
            tv_mqtt_address.setVisibility(View.GONE);
            layout_mqtt_address.setVisibility(View.GONE);
            tv_report_address.setVisibility(View.GONE);
            layout_report_address.setVisibility(View.GONE);

            tv_queryCycle.setVisibility(View.GONE);
            layout_queryCycle.setVisibility(View.GONE);
            tv_task_address_caption.setVisibility(View.GONE);
            layout_task_address.setVisibility(View.GONE);
        }

        if(pricetagData.getUsername() != "")         edt_username.setText(pricetagData.getUsername());
        if(pricetagData.getServerAddress() != "")    edt_server_address.setText(pricetagData.getServerAddress());
    }

    /**
     * Copies every form field into the bean and then persists the whole bean. Fields hidden by the
     * current protocol are still saved, so switching protocols does not lose them.
     */
    private void savePricetagData(PricetagBean pricetagData) {
        pricetagData.setWifiSSID(tv_wifi_name.getText().toString());
        pricetagData.setWifiPassword(edt_wifi_pwd.getText().toString());
        pricetagData.setAppID(edt_appid.getText().toString());
        pricetagData.setAppSecret(edt_appsecret.getText().toString());
        pricetagData.setTaskAddress(edt_task_address.getText().toString());
        // 输入无效时使用默认值10
        int queryCycle = 10;
        try {
            queryCycle = Integer.parseInt(edt_queryCycle.getText().toString(), 10);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        pricetagData.setQueryCycle(queryCycle);
        pricetagData.setMqttAddress(edt_mqtt_address.getText().toString());
        pricetagData.setIteminfoAddress(edt_iteminfo_address.getText().toString());
        pricetagData.setUpgradeAddress(edt_upgrade_address.getText().toString());
        pricetagData.setVolume(volumeBar.progress);
        pricetagData.setBrightness(brightnessBar.progress);
        // Follows the same fallback as the app-info handler: ProHttp when no radio button is
        // checked.
        String Protocol = PricetagBean.ProHttp;
        switch (rg_protocol.getCheckedRadioButtonId()) {
            case R.id.rbtn_http:
                Protocol = PricetagBean.ProHttp;
                break;
            case R.id.rbtn_http_server:
                Protocol = PricetagBean.ProHttp_server;
                break;
            case R.id.rbtn_mqtt:
                Protocol = PricetagBean.ProMqtt;
                break;
        }

        pricetagData.setAppProtocol(Protocol);

        pricetagData.setUsername(edt_username.getText().toString());
        pricetagData.setServerAddress(edt_server_address.getText().toString());

        SharedPreferences msharedPreferences = getSharedPreferences("PriceTag",
                Context.MODE_PRIVATE);

        String pricetagBase64;

        // Uses Java serialization, so PricetagBean must be Serializable. Otherwise writeObject
        // throws an IOException, the catch below swallows it and nothing is stored. commit writes
        // synchronously, so the data is on disk before onStop returns.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeObject(pricetagData);
            pricetagBase64 = new String(Base64.encode(baos.toByteArray(),Base64.DEFAULT));
            SharedPreferences.Editor editor = msharedPreferences.edit();
            editor.putString("PricetagData", pricetagBase64);
            editor.commit();


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure returns a fresh default bean instead of throwing: no stored value, corrupt
     * Base64, an unreadable stream or a class mismatch. The catch covers every Exception.
     */
    private PricetagBean getPricetagData() {

        SharedPreferences msharedPreferences = getSharedPreferences("PriceTag",
                Context.MODE_PRIVATE);
        PricetagBean pricetagData = new PricetagBean();
        String pricetagBase64;
        try {
            // With nothing stored, the default value decodes to an empty byte array.
            // ObjectInputStream cannot read its header from that, so the catch takes over.
            pricetagBase64 = msharedPreferences.getString("PricetagData", "");
            byte[] base64Bytes = Base64.decode(pricetagBase64.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            pricetagData = (PricetagBean) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pricetagData;
    }

    /**
     * Blocks the calling thread, which is the UI thread in the app-info handler. An interrupt ends
     * the sleep early and is only logged.
     */
    public void delay(int ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the list before refilling it, so stale SSIDs from an earlier scan do not remain. The
     * order follows getWifiList's filtered result.
     */
    private void initWifiList() {
        optionsWifis.clear();
        List<ScanResult> wifiList = getWifiList();
        for (int i = 0; i < wifiList.size(); i++) {
            optionsWifis.add(wifiList.get(i).SSID);
        }
    }

    /**
     * Posts through runOnUiThread, so it can be called from the dialog's worker thread as well as
     * from the UI thread.
     */
    public void showToastForBleWrite(boolean result) {
        String displayContent;
        if(result == true) {
            displayContent = "Done";
        } else {
            displayContent = "Fail";
        }

        this.runOnUiThread(() -> {
            Toast.makeText(this, displayContent, Toast.LENGTH_SHORT).show();
        });


    }

    /**
     * Posts through runOnUiThread, so it works from whichever thread the presenter uses to call
     * back.
     */
    public void showToast(String content) {

        this.runOnUiThread(() -> {
            Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The OK button starts the runnable on a new thread, so the runnable must not touch views
     * directly. Cancel only closes the dialog.
     */
    public void showAskAlert(String title, String content , Runnable runnable) {
        this.runOnUiThread(() -> {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton("OK", (dialogInterface, i) -> new Thread(runnable).start())
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();
        });
    }


    /*-----------------------------------------------------------------
    ** Function Name: getWifiList
    ** Descriptions: scan the WIFI list.
    ** Input: None
    ** Output: List<ScanResult>
    ** Explanation and modification: This WIFI list is de-weighted
    ** --------------------------------------------------------------*/
    public List<ScanResult> getWifiList() {
        // 1. Get and scan the WIFI list
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // startScan only begins a scan. getScanResults returns the results cached at that moment,
        // which can come from an earlier scan.
        wifiManager.startScan();
        List<ScanResult> wifiList = new ArrayList<>();
        // The permission is checked after the scan request. Without it, the empty list is returned
        // and the picker shows no entries.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return wifiList;
        }
        List<ScanResult> scanWifiList = wifiManager.getScanResults();
        // Null or empty results are logged and give an empty list.
        if (scanWifiList != null && scanWifiList.size() > 0) {
            Map<String, Integer> signalStrength = new HashMap<>();
            // 2. The WIFI list is de-weighted
            for (int i = 0; i < scanWifiList.size(); i++) {
                ScanResult scanResult = scanWifiList.get(i);
                Log.e("wifi", "搜索的wifi-ssid:"+scanResult.SSID);
                // Entries with an empty SSID are skipped, so they never reach the picker.
                if (scanResult.SSID.isEmpty()) {
                    continue;
                }
                // Entries are deduplicated on SSID plus security capabilities, and the first
                // occurrence is kept. For example, two entries "Shop" with identical capabilities
                // give one entry. "Shop" listed with two different capability strings gives two
                // entries, so the picker can show the same name twice.
                String key = scanResult.SSID + " " + scanResult.capabilities;
                if (!signalStrength.containsKey(key)) {
                    signalStrength.put(key, i);
                    wifiList.add(scanResult);
                }
            }
        }else {
            Log.e("wifi", "没有搜索到wifi");
        }
        return wifiList;
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void showLoading(String msg) {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showToastMsg(String s) {

    }

    /**
     * Shows the presenter's raw response string as a toast.
     */
    @Override
    public void getAddDeviceResponse(String rsp) {
        showToast(rsp);
    }

}
