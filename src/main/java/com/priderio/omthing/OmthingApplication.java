/*
 * Keeps the process-wide application instance and the OTA mode flag. It starts the connection
 * service as soon as the app is created, so the headset link opens before any screen binds.
 */
package com.priderio.omthing;

import android.app.Application;
import android.content.Intent;

import com.priderio.omthing.service.OmthingTService;

public class OmthingApplication extends Application {
    public static OmthingApplication instance;
    public boolean otaMode;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the service starts because code such as AppConfig.resolvePath reads instance;
        // until this line it is null.
        instance = this;
        startService(new Intent(this, OmthingTService.class));
    }

    public static OmthingApplication getInstance() {
        return instance;
    }

    public void setOtaMode(boolean otaMode) {
        this.otaMode = otaMode;
    }
}
