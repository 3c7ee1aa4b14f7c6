/*
 * Stores which preset index and view it belongs to and, on a tap, runs EqualizerActivity's
 * selection steps in a fixed order on the main thread.
 */
package lib.headset.app.ui;

import android.view.View;

import com.priderio.omthing.activity.EqualizerActivity;

/**
 * Selects a preset: highlights it, moves the sliders, applies and saves it, then centres it.
 */
public class PresetClickListener implements View.OnClickListener {
    private final EqualizerActivity activity;
    private final int index;
    private final View view;

    public PresetClickListener(EqualizerActivity activity, int index, View view) {
        this.activity = activity;
        this.index = index;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        activity.selectedIndex = index;
        EqualizerActivity.highlightPreset(activity, view);
        activity.setupSliders();
        EqualizerActivity.applyEqualizer(activity);
        activity.saveCustomEqualizer();
        // Any pending message 1 is removed first, so quick repeated taps leave just one message
        // queued.
        activity.handler.removeMessages(1);
        activity.handler.sendEmptyMessage(1);
    }
}
