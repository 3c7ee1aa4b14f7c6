package a.b.h;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the support library's seek bar that VerticalSeekBar extends: a plain SeekBar.
 */
public class p extends SeekBar {

    public p(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
