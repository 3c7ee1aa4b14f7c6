/*
 * Robolectric tests for the EO010 firmware upgrade screen. Each test writes a seeded random image
 * to the default firmware path, taps start and lets the Headset helper take the blocks. Per test,
 * the helper either asks for a resend, halves the block size or loses one block. The tests then
 * compare the rebuilt image with the file, or check the status text or the error dialog. A low
 * battery must stop the upgrade before any block is sent, and Bluetooth being off must open the
 * Bluetooth state screen.
 */
package com.priderio.omthing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.priderio.omthing.activity.BtStateActivity;
import com.priderio.omthing.data.config.AppConfig;
import com.priderio.omthing.ota.EO010OTAUpgradeActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EO010OTAUpgradeActivityTest {

    /** A firmware file whose first four bytes are its length, little endian. */
    private static byte[] writeFirmware(int length) throws Exception {
        byte[] firmware = new byte[length];
        // Seed 3 gives the same bytes on every run. The loop then writes the length into bytes 0
        // to 3, low byte first: 4096 is 0x1000, giving 00 10 00 00.
        new Random(3).nextBytes(firmware);
        for (int i = 0; i < 4; i++) {
            firmware[i] = (byte) (length >> (8 * i));
        }
        // The activity reads the image from this same path, so the file must exist before the
        // screen starts.
        try (FileOutputStream out = new FileOutputStream(AppConfig.resolvePath(AppConfig.DEFAULT_OTA_FIRMWARE_FILE))) {
            out.write(firmware);
        }
        return firmware;
    }

    /** Starts the upgrade and runs it until the verify command, then past its wait. */
    private static EO010OTAUpgradeActivity upgrade(Headset headset) {
        EO010OTAUpgradeActivity activity = headset.open(EO010OTAUpgradeActivity.class);
        activity.startButton.performClick();
        // Waits for a message whose first byte is 11. The list is copied first because the headset
        // thread keeps appending to it, and the copy is taken under the list's lock.
        Headset.run(() -> new ArrayList<>(headset.received).stream().anyMatch(m -> m[0] == 11));
        // Then advances the main looper's clock by 20 seconds, so any delayed steps queued after
        // that message run without real waiting.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void upgradeWritesWholeImageAndSucceeds() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        byte[] firmware = writeFirmware(4096);
        EO010OTAUpgradeActivity activity = upgrade(headset);
        // The whole file must match, including its length header, which shows every block landed
        // at the right offset.
        assertArrayEquals(firmware, headset.image);
        assertEquals(activity.getString(R.string.main_activity_text_10), activity.statusView.getText().toString());
    }

    @Test
    public void resendRequestSendsAgainFromItsOffset() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        byte[] firmware = writeFirmware(8192);
        // With the headset's 256-byte blocks, the first offset past 512 is 768. On that block the
        // headset asks for a resend from 512, so offset 512 must show up at least twice.
        headset.resendFrom = 512;
        upgrade(headset);
        assertTrue(Collections.frequency(new ArrayList<>(headset.blockOffsets), 512L) >= 2);
        assertArrayEquals(firmware, headset.image);
    }

    @Test
    public void parameterChangeIsAnsweredAndTransferGoesOn() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        byte[] firmware = writeFirmware(8192);
        // On the block at 768 the headset halves its block size to 128 and announces it, and the
        // transfer must still complete.
        headset.newParametersFrom = 512;
        upgrade(headset);
        // Expects an app message starting with 10 whose byte 5 is 128, the new block size; the
        // cast is needed because Java bytes are signed, so that byte reads as -128.
        assertTrue(new ArrayList<>(headset.received).stream().anyMatch(m -> m[0] == 10 && m[5] == (byte) 128));
        assertArrayEquals(firmware, headset.image);
    }

    @Test
    public void failedResultShowsErrorDialog() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        writeFirmware(4096);
        // The first block is dropped, so the written bits never cover the whole image. The
        // headset's answer to command 7 is then 1 instead of 0, which must bring up the error
        // dialog.
        headset.loseNextBlock = true;
        EO010OTAUpgradeActivity activity = upgrade(headset);
        assertTrue(activity.errorDialog.isShowing());
    }

    @Test
    public void lowBatteryWarnsAndSendsNothing() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        // At battery 30 the screen must warn instead of starting the transfer.
        headset.battery = 30;
        writeFirmware(4096);
        EO010OTAUpgradeActivity activity = headset.open(EO010OTAUpgradeActivity.class);
        activity.startButton.performClick();
        Headset.run(300);
        assertEquals(activity.getString(R.string.ota_battery_low), ShadowToast.getTextOfLatestToast());
        // The only message is the battery query sent while the screen was being opened; start
        // added nothing.
        assertEquals(1, headset.received.size());
    }

    @Test
    public void bluetoothOffOpensBtState() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        // The adapter is turned off before the screen is built, so it must launch BtStateActivity,
        // which shows up as the next started activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        EO010OTAUpgradeActivity activity = headset.open(EO010OTAUpgradeActivity.class);
        assertEquals(BtStateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
