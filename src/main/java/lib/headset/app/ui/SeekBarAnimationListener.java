/*
 * Update listener tied to one SeekBar: each animation frame's value becomes the bar's progress, so
 * the bar moves step by step from the start value to the end value.
 */
package lib.headset.app.ui;

import android.animation.ValueAnimator;
import android.widget.SeekBar;

import com.priderio.omthing.activity.EqualizerActivity;

/**
 * Moves a slider to each value of its animation.
 */
public class SeekBarAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    private final SeekBar seekBar;

    public SeekBarAnimationListener(EqualizerActivity activity, SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value must be an Integer, as ValueAnimator.ofInt gives; an animator
        // producing floats would make this cast throw ClassCastException.
        seekBar.setProgress((Integer) animation.getAnimatedValue());
    }
}
