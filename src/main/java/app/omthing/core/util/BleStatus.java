/*
 * One shared flag, volatile so a write on one thread is seen on others.
 */
package app.omthing.core.util;

/**
 * Set whenever an OTA answer of the headset has been taken in.
 */
public class BleStatus {
    public static volatile boolean dataReceived;
}
