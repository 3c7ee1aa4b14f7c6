package com.qualcomm.qti.gaiaclient.core.utils;

/**
 * Stand-in for the vendor client library's byte helper: bytes as hex text.
 */
public class BytesUtils {

    public static String getString(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }
}
