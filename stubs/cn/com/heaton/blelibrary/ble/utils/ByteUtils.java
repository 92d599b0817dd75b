// Stand-in for the BLE library cn.com.heaton.blelibrary.ble, which no registry here serves.
package cn.com.heaton.blelibrary.ble.utils;

/**
 * Byte helpers of the library.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Upper-case hex, two digits a byte, e.g. {0x0a, 0xff} gives "0AFF"; null gives "".
     */
    public static String bytes2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
