/*
 * Plain holder written by the service on the main thread. eqValues stays null until a command-84
 * answer arrives, and deviceKey holds the headset's name.
 */
package lib.headset.app.model;

/**
 * What the service knows of the connected headset, filled from its answers.
 */
public class DeviceInfo {
    public int autoPlayLevel;
    public int[] eqValues;
    public int batteryLevel;
    public int peerState;
    public String deviceKey;

    public int getBattery() {
        return batteryLevel;
    }

    public int getPeerState() {
        return peerState;
    }

    public String getDeviceKey() {
        return deviceKey;
    }
}
