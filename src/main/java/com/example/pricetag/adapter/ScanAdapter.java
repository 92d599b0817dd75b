/*
 * Binds each BleRssiDevice in the scan list to a list_item row: it shows the RSSI in dBm with one
 * of five signal icons, shows the name and client id or "Unknown" when either is empty, and makes
 * the whole row clickable. A click stops any BLE scan in progress and opens SettingActivity with
 * the device itself plus its name and client id as extras. The advertisement record is also logged
 * and read on each bind.
 */
package com.example.pricetag.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

import com.example.pricetag.R;
import com.example.pricetag.SettingActivity;
import com.example.pricetag.bean.BleRssiDevice;

import java.util.List;

public class ScanAdapter extends RecyclerAdapter<BleRssiDevice> {
    private static final String TAG = "ScanAdapter";
    /**
     * Overwritten only when a bound item has a non-empty name, so after several binds it holds the
     * last such name, not necessarily this row's; the click handler reads from item instead.
     * bleClientId below follows the same rule.
     */
    private String bleName;
    private String bleClientId;

    public ScanAdapter(Context ctx, List<BleRssiDevice> datas) {
        super(ctx, R.layout.list_item, datas);
    }

    @Override
    public void convert(RecyclerViewHolder holder, BleRssiDevice item) {
        TextView tv_rssi = holder.getView(R.id.tv_rssi);
        TextView tv_name = holder.getView(R.id.tv_name);
        TextView tv_clientid = holder.getView(R.id.tv_clientid);
        ImageView iv_rssi = holder.getView(R.id.iv_rssi);
        int rssi = item.getRssi();

        // A reading of -60 is shown as "-60dBm"; it fails the -41 and -55 tests and matches the
        // -65 tier, so it gets s3.
        tv_rssi.setText(String.format("%ddBm", rssi));
        // Signal strength icon by RSSI level
        if (rssi >= -41) {
            iv_rssi.setImageResource(R.drawable.s5);
        } else if (rssi >= -55) {
            iv_rssi.setImageResource(R.drawable.s4);
        } else if (rssi >= -65) {
            iv_rssi.setImageResource(R.drawable.s3);
        } else if (rssi >= -75) {
            iv_rssi.setImageResource(R.drawable.s2);
        } else {
            iv_rssi.setImageResource(R.drawable.s1);
        }

        if (TextUtils.isEmpty(item.getBleName())) {
            tv_name.setText("Unknown");
        } else {
            bleName = item.getBleName();
            tv_name.setText(bleName);
        }

        if (TextUtils.isEmpty(item.getClientid())) {
            tv_clientid.setText("Unknown");
        } else {
            bleClientId = item.getClientid();
            tv_clientid.setText(bleClientId);
        }

        // Holders are reused, so the listener is set anew on every bind; it captures this call's
        // item, which keeps a click tied to the device now shown in the row.
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ble<BleDevice> ble = Ble.getInstance();
                // Scanning is stopped before the new screen opens, and only when it is running.
                if (ble.isScanning()) {
                    ble.stopScan();
                }
                mContext.startActivity(new Intent(mContext, SettingActivity.class)
                        .putExtra(SettingActivity.EXTRA_DEVICE, item)
                        .putExtra(SettingActivity.EXTRA_BLENAME, item.getBleName())
                        .putExtra(SettingActivity.EXTRA_BLECLIENTID, item.getClientid()));
            }
        });

        ScanRecord scanRecord = item.getScanRecord();
        // Logged at error level on every bind, including when the record is null.
        Log.e("scanRecord", "convert: " + scanRecord);
        // Advertisement details are read but not shown in the list
        if (scanRecord != null) {
            scanRecord.getAdvertiseFlags();
            scanRecord.getServiceUuids();

            String mDeviceName = scanRecord.getDeviceName();
            if (TextUtils.isEmpty(mDeviceName)) {
                mDeviceName = item.getBleName();
            }
            SparseArray<byte[]> deviceSparseArray = scanRecord.getManufacturerSpecificData();
            if (deviceSparseArray.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("Company: ").append("Reserved ID").append("<");
                for (int i = 0; i < deviceSparseArray.size(); i++) {
                    sb.append("0x");
                    sb.append(Integer.toHexString(deviceSparseArray.keyAt(i)));
                    sb.append(">");
                    sb.append(ByteUtils.bytes2HexStr(deviceSparseArray.valueAt(i)));
                }
                sb.append("");

            }
        }
    }


}
