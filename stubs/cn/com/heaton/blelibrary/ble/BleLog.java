// Stand-in for the BLE library cn.com.heaton.blelibrary.ble, which no registry here serves.
package cn.com.heaton.blelibrary.ble;

import android.util.Log;

/**
 * The library's log, handed on to android.util.Log.
 */
public final class BleLog {

    private BleLog() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
