/*
 * Singleton that forwards refresh to DeviceManager, which re-reads the current headset from the
 * adapter's bonded devices.
 */
package com.priderio.omthing.bt;

import lib.headset.app.device.DeviceManager;

public class BluetoothManager {
    private static final BluetoothManager instance = new BluetoothManager();

    public static BluetoothManager getInstance() {
        return instance;
    }

    public void refresh() {
        DeviceManager.getInstance().refresh();
    }
}
