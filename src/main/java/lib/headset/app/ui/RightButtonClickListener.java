/*
 * On a click, first pushes the held activity's current equalizer to the headset through the static
 * applyEqualizer, and only after that asks the same activity to save its custom equalizer.
 */
package lib.headset.app.ui;

import android.view.View;

import com.priderio.omthing.activity.EqualizerActivity;

/**
 * Applies the current preset to the headset and saves it.
 */
public class RightButtonClickListener implements View.OnClickListener {
    private final EqualizerActivity activity;

    public RightButtonClickListener(EqualizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        EqualizerActivity.applyEqualizer(activity);
        activity.saveCustomEqualizer();
    }
}
