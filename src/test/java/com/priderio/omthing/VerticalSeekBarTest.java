/*
 * Checks the vertical slider's touch mapping on a 40 by 240 layout with max 24. The top gives max
 * and the bottom gives zero, and touches outside the bar are clamped. The popup shows progress
 * minus 12 as a signed gain. Every down and move event sets the progress, and only an up event
 * ends tracking.
 */
package com.priderio.omthing;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.SeekBar;

import com.priderio.omthing.view.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

    @Test
    public void touchSetsProgressTopMaxAndShowsGain() {
        VerticalSeekBar slider = new VerticalSeekBar(RuntimeEnvironment.getApplication(), null);
        slider.setMax(24);
        slider.layout(0, 0, 40, 240);
        final int[] tracking = new int[2];
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking[0]++;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking[1]++;
            }
        });

        // Progress is (240 - y) / 240 * 24. For example, y 40 gives 20, shown as +8, and y 190
        // gives 5, shown as -7. y -50 clamps to 24 and y 300 to 0, while 120 gives 12, shown as
        // plain 0.
        float[] ys = {40, 0, 240, -50, 300, 120, 190};
        int[] progress = {20, 24, 0, 24, 0, 12, 5};
        String[] gain = {"+8", "+12", "-12", "+12", "-12", "0", "-7"};
        for (int i = 0; i < ys.length; i++) {
            slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, ys[i], 0));
            assertEquals(progress[i], slider.getProgress());
            assertEquals(gain[i], slider.popupText.getText().toString());
        }
        // A move event sets progress by the same rule, with y 120 giving 12.
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 120, 0));
        assertEquals(12, slider.getProgress());
        // The up event still applies its own height, y 0, moving the slider to 24.
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 0, 0));
        assertEquals(24, slider.getProgress());
        // Each of the seven down events counts as a start of tracking, while only the single up
        // counts as a stop.
        assertEquals(ys.length, tracking[0]);
        assertEquals(1, tracking[1]);
    }
}
