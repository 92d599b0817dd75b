package com.example.pricetag.utils;

import java.nio.charset.StandardCharsets;

/**
 * Turns the bytes that a price tag sends into text for the log.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static String bytesToHexString(byte[] bytes) {
        return cn.com.heaton.blelibrary.ble.utils.ByteUtils.bytes2HexStr(bytes);
    }

    /**
     * The first length bytes as UTF-8 text; a length below 0 gives "".
     */
    public static String bytesToUtf8(byte[] bytes, int length) {
        // A length past the end of the array throws an IndexOutOfBoundsException, for example
        // length 5 on 3 bytes.
        return new String(bytes, 0, Math.max(length, 0), StandardCharsets.UTF_8);
    }
}
