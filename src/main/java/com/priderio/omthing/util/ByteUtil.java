/*
 * Each single-byte accessor keeps the low 8 bits after a right shift; for example, 500 gives
 * lowByte -12 (0xF4) and highByte 1.
 */
package com.priderio.omthing.util;

/**
 * Little-endian byte access for EO010 packets; combined values are unsigned.
 */
public class ByteUtil {

    public static byte lowByte(long value) {
        return (byte) value;
    }

    public static byte highByte(long value) {
        return (byte) (value >> 8);
    }

    public static byte byte0(long value) {
        return (byte) value;
    }

    public static byte byte1(long value) {
        return (byte) (value >> 8);
    }

    public static byte byte2(long value) {
        return (byte) (value >> 16);
    }

    public static byte byte3(long value) {
        return (byte) (value >> 24);
    }

    public static long combineFourBytes(byte b3, byte b2, byte b1, byte b0) {
        // b3 is widened with 0xffL because (b3 & 0xff) << 24 as an int turns negative above 0x7F
        // and would sign-extend into the long; the lower three shifts stay positive as ints.
        return ((b3 & 0xffL) << 24) | ((b2 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b0 & 0xff);
    }

    public static int combineShort(byte high, byte low) {
        // Example: high 0x01 and low 0xF4 give 500.
        return ((high & 0xff) << 8) | (low & 0xff);
    }
}
