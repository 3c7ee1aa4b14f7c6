/*
 * Starts an upgrade by reaching into the OneMoreOtaActivity's public views and upgrader. It
 * changes views directly, so it must run on the UI thread, and the upgrader must already have its
 * callback set.
 */
package app.omthing.core.ota;

import android.view.View;

import com.priderio.omthing.OmthingApplication;
import com.priderio.omthing.R;
import com.priderio.omthing.data.config.AppConfig;
import com.priderio.omthing.ota.OneMoreOtaActivity;

/**
 * Begins an upgrade: OTA mode on, the screen shows it, and the headset is asked for its earbud
 * report, whose answer decides whether the transfer starts.
 */
public class OtaStartTask implements Runnable {
    private final OneMoreOtaActivity activity;

    public OtaStartTask(OneMoreOtaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        OmthingApplication.instance.setOtaMode(true);
        activity.startButton.setVisibility(View.GONE);
        activity.progressView.setVisibility(View.VISIBLE);
        activity.statusText.setText(R.string.main_activity_text_9);
        OtaUpgrader upgrader = activity.upgrader;
        upgrader.filePath = AppConfig.resolvePath(AppConfig.DEFAULT_OTA_FIRMWARE_FILE);
        // State 1 lies between STATE_IDLE and 6, so isFinished reports false from here on.
        upgrader.setState(1);
        upgrader.sendCommand(new byte[]{-86, 0, 0, 0});
    }
}
