/*
 * Robolectric tests for the 0xAA-framed upgrade screen on a paired-earbuds headset. A full run
 * must deliver every byte of the file and show 100 and the complete text. A low right earbud must
 * stop the run with the low battery text. While a silent headset leaves the upgrade waiting, back
 * must be ignored until the wait for an answer runs out and the failure dialog appears; after
 * that, back closes the screen.
 */
package com.priderio.omthing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.priderio.omthing.data.config.AppConfig;
import com.priderio.omthing.ota.OneMoreOtaActivity;

import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OneMoreOtaActivityTest {

    /**
     * contentEquals compares the string with the view's CharSequence directly, so styled text
     * still matches.
     */
    private static boolean shows(OneMoreOtaActivity activity, int text) {
        return activity.getString(text).contentEquals(activity.statusText.getText());
    }

    @Test
    public void upgradeSendsWholeFileAndCompletes() throws Exception {
        Headset headset = new Headset("EO002 Buds");
        // Seed 7 keeps the content fixed. With the headset's 512-byte packets, 3000 bytes go as
        // five full packets and a last one of 440.
        byte[] firmware = new byte[3000];
        new Random(7).nextBytes(firmware);
        try (FileOutputStream out = new FileOutputStream(AppConfig.resolvePath(AppConfig.DEFAULT_OTA_FIRMWARE_FILE))) {
            out.write(firmware);
        }
        OneMoreOtaActivity activity = headset.open(OneMoreOtaActivity.class);

        activity.startButton.performClick();
        Headset.run(() -> shows(activity, R.string.ota_complete));
        assertTrue(shows(activity, R.string.ota_complete));
        // The progress text holds the bare number, without a percent sign.
        assertEquals("100", activity.progressText.getText().toString());
        assertArrayEquals(firmware, headset.otaData.toByteArray());
    }

    @Test
    public void lowEarbudBatteryShowsLowBatteryText() throws Exception {
        Headset headset = new Headset("EO002 Buds");
        // One earbud at 30 is enough to stop the upgrade, even with the left one still at 80.
        headset.rightBattery = 30;
        OneMoreOtaActivity activity = headset.open(OneMoreOtaActivity.class);

        activity.startButton.performClick();
        Headset.run(() -> shows(activity, R.string.ota_battery_low));
        assertTrue(shows(activity, R.string.ota_battery_low));
    }

    @Test
    public void backIsHeldUntilNoAnswerEndsTheUpgradeWithFailureDialog() throws Exception {
        Headset headset = new Headset("EO002 Buds");
        OneMoreOtaActivity activity = headset.open(OneMoreOtaActivity.class);
        // Silence starts only after opening, so the link and battery query completed first and
        // only the upgrade goes unanswered.
        headset.silent = true;

        activity.startButton.performClick();
        Headset.run(200);
        activity.backButton.performClick();
        // Both the on-screen back button and the hardware back key are tried, and neither may
        // close the screen or show the dialog yet.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertFalse(activity.failDialog.isShowing());

        // Advancing the main looper ten seconds lets the wait for an answer run out.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(activity.failDialog.isShowing());
        activity.backButton.performClick();
        assertTrue(activity.isFinishing());
    }
}
