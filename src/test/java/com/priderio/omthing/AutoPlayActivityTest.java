/*
 * Robolectric tests for the auto-play level screen, driven by the Headset helper. The screen must
 * show exactly one of its three level markers, matching the headset's level. A tap must change
 * that level and toast success. A refusal must toast the right reason and put the old marker back.
 * Hand-made replies to command 114 are fed straight into onDataReceived to check which frames
 * count. The screen must also finish when the link drops.
 */
package com.priderio.omthing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.priderio.omthing.activity.AutoPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoPlayActivityTest {

    /**
     * Returns the index of the single visible marker, or -1 when none is visible; a second visible
     * marker fails the test at once, because shown is no longer -1 when it is found.
     */
    private static int shownLevel(AutoPlayActivity activity) {
        View[] markers = {activity.autoLevel0Image, activity.autoLevel1Image, activity.autoLevel2Image};
        int shown = -1;
        for (int i = 0; i < markers.length; i++) {
            if (markers[i].getVisibility() == View.VISIBLE) {
                assertEquals("one marker at a time", -1, shown);
                shown = i;
            }
        }
        return shown;
    }

    @Test
    public void showsHeadsetLevelAndSetsTappedLevel() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        headset.autoPlayLevel = 2;
        AutoPlayActivity activity = headset.open(AutoPlayActivity.class);
        assertEquals(2, shownLevel(activity));

        activity.autoLevel0Button.performClick();
        // The toast appears only once the headset's reply has been handled, so waiting for it
        // orders the level and marker checks after the round trip.
        Headset.run(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(0, headset.autoPlayLevel);
        assertEquals(0, shownLevel(activity));
        assertEquals(activity.getString(R.string.operation_activity_set_ok_hint_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedSettingOfTwsPairToastsTwsTextAndRestoresMarker() throws Exception {
        Headset headset = new Headset("EO002 Buds");
        // An EO002 name makes the headset a pair of earbuds, and peerState 0 marks the other
        // earbud away, so the headset refuses the level and keeps its default of 1.
        headset.peerState = 0;
        AutoPlayActivity activity = headset.open(AutoPlayActivity.class);

        activity.autoLevel2Button.performClick();
        Headset.run(() -> ShadowToast.shownToastCount() > 0);
        // Waits a further 300 ms after the toast so the screen has time to put the old marker back
        // before it is checked.
        Headset.run(300);
        assertEquals(1, headset.autoPlayLevel);
        assertEquals(1, shownLevel(activity));
        assertEquals(activity.getString(R.string.operation_activity_tws_fail_hint_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedLevelToastsFailureAndRestoresMarker() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        AutoPlayActivity activity = headset.open(AutoPlayActivity.class);

        // Level 3 is outside the 0 to 2 the headset accepts, so the generic failure text must show
        // rather than the paired-earbuds text.
        activity.setAutoLevel(3);
        Headset.run(() -> ShadowToast.shownToastCount() > 0);
        Headset.run(300);
        assertEquals(1, headset.autoPlayLevel);
        assertEquals(1, shownLevel(activity));
        assertEquals(activity.getString(R.string.operation_activity_set_fail_hint_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ignoresShortOrMismatchedFramesAndTakesEmptyReplyAsRefusal() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        AutoPlayActivity activity = headset.open(AutoPlayActivity.class);

        // -2 and -17 are the bytes 0xFE and 0xEF that open every reply; this frame has six bytes,
        // fewer than the nine-byte header, so it must be ignored.
        activity.onDataReceived(114, new byte[]{-2, -17, 114, 2, 0, 1});
        // Byte 5 announces two payload bytes but only one follows, so the frame is dropped.
        activity.onDataReceived(114, new byte[]{-2, -17, 114, 2, 0, 2, 0, 0, 0, 1});
        // Byte 5 announces no payload yet one byte follows, a mismatch in the other direction that
        // must also be ignored.
        activity.onDataReceived(114, new byte[]{-2, -17, 114, 2, 0, 0, 0, 0, 0, 1});
        assertEquals(0, ShadowToast.shownToastCount());
        // Length and payload now agree and the payload is 1, so this frame is handled and gives
        // the first toast.
        activity.onDataReceived(114, new byte[]{-2, -17, 114, 2, 0, 1, 0, 0, 0, 1});
        assertEquals(1, ShadowToast.shownToastCount());
        // A well-formed frame with an empty payload is taken as a refusal and must show the
        // failure text.
        activity.onDataReceived(114, new byte[]{-2, -17, 114, 2, 0, 0, 0, 0, 0});
        assertEquals(activity.getString(R.string.operation_activity_set_fail_hint_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closesWhenTheLinkDrops() throws Exception {
        Headset headset = new Headset("EO010 Buds");
        AutoPlayActivity activity = headset.open(AutoPlayActivity.class);
        assertFalse(activity.isFinishing());

        headset.disconnect();
        // Closing the headset's side ends the app's reads; the screen finishes shortly after, so
        // the test polls instead of checking at once.
        Headset.run(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
