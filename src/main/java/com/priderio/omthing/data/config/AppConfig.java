/*
 * Builds file paths inside the app's private files folder and picks the picture resource for the
 * current headset.
 */
package com.priderio.omthing.data.config;

import com.priderio.omthing.OmthingApplication;

import java.io.File;

import lib.headset.app.model.bluetooth.DeviceItem;
import lib.headset.app.device.DeviceManager;

public class AppConfig {
    public static final String DEFAULT_OTA_FIRMWARE_FILE = "firmware.bin";

    /** A file in the app's own files folder. */
    public static String resolvePath(String name) {
        // Reads OmthingApplication.instance, so it only works after the application's onCreate has
        // run.
        return new File(OmthingApplication.instance.getFilesDir(), name).getPath();
    }

    public static int getDeviceImageResId() {
        DeviceItem device = DeviceManager.getInstance().getCurrentDevice();
        // -1 means no picture, both when no headset is current and when DeviceItem matches no
        // model.
        return device == null ? -1 : device.getImageRes();
    }
}
