/*
 * Robolectric tests for the equalizer screen with its ten band sliders. They check which preset is
 * picked from the headset's bands and what a tapped preset sends. They check that dragging a
 * built-in preset copies its values into the first custom slot without touching the built-in
 * arrays. They check that a paired headset with its other earbud away refuses the change and no
 * band write goes out.
 */
package com.priderio.omthing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.priderio.omthing.activity.EqualizerActivity;
import com.priderio.omthing.view.VerticalSeekBar;

import java.util.ArrayList;

import lib.headset.app.equalizer.Equalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {
    /**
     * A separate copy of the rock values, so the test can catch a drag that writes into
     * Equalizer.ROCK or into the rock preset itself.
     */
    private static final int[] ROCK = {17, 15, 13, 11, 10, 11, 13, 15, 17, 18};

    private static View presetView(EqualizerActivity activity, int type) {
        for (int i = 0; i < activity.presetContainer.getChildCount(); i++) {
            View view = activity.presetContainer.getChildAt(i);
            // Each preset view carries its type as an Integer tag; a view without a tag would
            // throw here during unboxing.
            if ((Integer) view.getTag() == type) {
                return view;
            }
        }
        throw new AssertionError("no preset of type " + type);
    }

    /**
     * Touch down and up at the same height, 10 ms apart, sets the slider to the value for that
     * height and ends the touch, as a short tap-drag does.
     */
    private static void drag(VerticalSeekBar slider, float y) {
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        slider.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, y, 0));
    }

    @Test
    public void selectsHeadsetPresetAndRestoresTappedPreset() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        // Loading rock's values into the headset makes the screen recognise preset type 2 and
        // colour its name red.
        System.arraycopy(Equalizer.ROCK, 0, headset.bands, 0, 10);
        EqualizerActivity activity = headset.open(EqualizerActivity.class);
        assertEquals(2, activity.presets.get(activity.selectedIndex).type);
        assertEquals(activity.getColor(R.color.red),
                ((TextView) presetView(activity, 2).findViewById(R.id.preset_name)).getCurrentTextColor());

        presetView(activity, 1).performClick();
        // Waits until band 0 holds pop's value, which shows the tap's band write has been
        // received.
        Headset.run(() -> headset.bands[0] == Equalizer.POP[0]);
        assertArrayEquals(Equalizer.POP, headset.bands);
        activity.finish();

        // A silent headset answers nothing, so the preset type the reopened screen shows cannot
        // come from a headset reply; it must come from what the screen kept from the earlier tap.
        headset.silent = true;
        EqualizerActivity reopened = headset.open(EqualizerActivity.class);
        assertEquals(1, reopened.presets.get(reopened.selectedIndex).type);
    }

    @Test
    public void draggingBuiltInBandEditsCustom1() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        System.arraycopy(Equalizer.ROCK, 0, headset.bands, 0, 10);
        EqualizerActivity activity = headset.open(EqualizerActivity.class);

        VerticalSeekBar slider = activity.eqSeekBars[3];
        // An eighth of the way down is near the top of the slider, which is its high end, so band
        // 3 must rise above rock's 11.
        drag(slider, slider.getHeight() / 8f);
        Headset.run(() -> headset.bands[3] != ROCK[3]);
        int[] expected = ROCK.clone();
        expected[3] = slider.getProgress();
        assertTrue(expected[3] > ROCK[3]);
        // The edited values land in slot 0, Custom1, which becomes the selection while the rock
        // preset at index 4 keeps its values.
        assertEquals(0, activity.selectedIndex);
        assertArrayEquals(expected, activity.presets.get(0).eqValue);
        assertArrayEquals(expected, headset.bands);
        assertArrayEquals(ROCK, Equalizer.ROCK);
        assertArrayEquals(ROCK, activity.presets.get(4).eqValue);
    }

    @Test
    public void unmatchedBandsLandInCustom1() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        // These odd values match no preset, so the screen must file them under Custom1.
        int[] bands = {1, 3, 5, 7, 9, 11, 13, 15, 17, 19};
        System.arraycopy(bands, 0, headset.bands, 0, 10);
        EqualizerActivity activity = headset.open(EqualizerActivity.class);
        assertEquals(0, activity.selectedIndex);
        assertArrayEquals(bands, activity.presets.get(0).eqValue);
    }

    @Test
    public void twsPairWithOtherEarbudAwayRefusesDrag() throws Exception {
        Headset headset = new Headset("EO002 Buds");
        // The EO002 name makes the headset a pair of earbuds; peerState 0 puts the other earbud
        // away.
        headset.peerState = 0;
        EqualizerActivity activity = headset.open(EqualizerActivity.class);

        drag(activity.eqSeekBars[0], 1);
        Headset.run(300);
        assertEquals(activity.getString(R.string.operation_activity_tws_fail_hint_text), ShadowToast.getTextOfLatestToast());
        for (byte[] message : new ArrayList<>(headset.received)) {
            // Command 83 is the one whose payload the headset stores as its bands, so no frame
            // opening with 0xFE may carry it.
            assertFalse(message[0] == (byte) 0xFE && message[2] == 83);
        }
    }
}
