/*
 * A seek bar shown upright, with a floating popup beside the thumb that shows the progress minus
 * 12. Measuring, size changes and drawing swap width and height and rotate the canvas, so the
 * inherited horizontal bar runs from bottom to top. Touches map the finger's height to progress
 * without using the inherited touch handling. Each draw records the bar's screen position in
 * anchorLocation and moves the popup to match. A Handler shows the popup on touch down once that
 * position is known, and hides it after the finger lifts.
 */
package com.priderio.omthing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priderio.omthing.R;

public class VerticalSeekBar extends SeekBar {
    public View popupView;
    public PopupWindow popupWindow;
    public int popupY;
    public int popupX;
    public int widthSpec;
    public int heightSpec;
    /**
     * Screen position of this view, filled in by onDraw; a zero coordinate is treated as not yet
     * known.
     */
    public int[] anchorLocation;
    /**
     * Kept here because onTouchEvent never calls the inherited handler, so it must call the start
     * and stop tracking callbacks itself.
     */
    public SeekBar.OnSeekBarChangeListener changeListener;
    public TextView popupText;
    // Message 1 hides the popup, message 2 shows it once the view has a screen location
    public final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    removeMessages(2);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    break;
                case 2:
                    // Both zero means the view has not been drawn yet, so the show is retried
                    // every 100 ms until onDraw fills the location.
                    if (anchorLocation[0] == 0 && anchorLocation[1] == 0) {
                        handler.removeMessages(2);
                        handler.sendEmptyMessageDelayed(2, 100);
                    } else if (anchorLocation[0] == 0 || anchorLocation[1] == 0) {
                        handler.removeMessages(1);
                        handler.removeMessages(2);
                        handler.sendEmptyMessage(1);
                    } else {
                        if (!popupWindow.isShowing()) {
                            computePopupPosition();
                            popupWindow.showAtLocation(VerticalSeekBar.this, Gravity.NO_GRAVITY,
                                    popupX, popupY);
                            updatePopup();
                        }
                    }
                    break;
            }
            super.handleMessage(message);
        }
    };

    public VerticalSeekBar(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        popupView = LayoutInflater.from(context).inflate(R.layout.seekbar_popwindow_layout, null);
        popupText = popupView.findViewById(R.id.tvPop);
        // The view is not laid out yet, so this size is not final; updatePopup later applies the
        // popup's measured width and height.
        popupWindow = new PopupWindow(popupView, popupView.getWidth(), popupView.getHeight(), true);
        popupWindow.setAnimationStyle(R.style.AnimationPreview);
        popupWindow.setFocusable(false);
        anchorLocation = new int[2];
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > getMax()) {
            progress = getMax();
        }
        super.setProgress(progress);
        // Passing the current size through the swapping onSizeChanged makes the inherited bar
        // recompute its layout for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        // Example: progress 15 shows "+3", 12 shows "0" and 5 shows "-7".
        setSeekBarText(progress - 12);
    }

    /**
     * Measures the popup content at its natural size, with no limit from a parent.
     */
    public final int measureHeight(View view) {
        if (widthSpec <= 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
        }
        if (heightSpec <= 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredHeight();
    }

    public final int measureWidth(View view) {
        if (widthSpec <= 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
        }
        if (heightSpec <= 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth();
    }

    public final void updatePopup() {
        if (popupWindow != null) {
            try {
                popupWindow.update(popupX, popupY, measureWidth(popupView), measureHeight(popupView));
            } catch (Exception e) {
            }
        }
    }

    public final void computePopupPosition() {
        // An unknown screen position or a zero width cannot place the popup, so the position is
        // reset and a hide is queued.
        if (anchorLocation[0] == 0 || anchorLocation[1] == 0 || measureWidth(popupView) == 0 || (getWidth() == 0)) {
            popupX = 0;
            popupY = 0;

            handler.removeMessages(2);
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        } else {
            // The track runs vertically, so the left and right padding of the inherited bar lie
            // along the height. Example: height 500, padding 20 each, max 24, progress 12 gives
            // trackLength 460 and progressLeft 230; with anchor y 100 the popup top is 460 - 230 +
            // 100 + 20 minus 1.2 popup heights.
            int trackLength = getHeight() - getPaddingLeft() - getPaddingRight();
            int progressLeft = trackLength * getProgress() / getMax();
            // Centres the popup horizontally over the bar.
            popupX = anchorLocation[0] - (measureWidth(popupView) - getWidth()) / 2;
            popupY = (int) (trackLength - progressLeft + anchorLocation[1] + getPaddingLeft() - measureHeight(popupView) * 1.2);
        }
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        computePopupPosition();

        // Rotating by -90 degrees after shifting by the height draws the bar's x as height minus x
        // on screen, so progress 0 sits at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);

        getLocationOnScreen(anchorLocation);

        updatePopup();
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed swapped and the result swapped back, so the inherited horizontal
        // bar measures its length along this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(height, width, oldHeight, oldWidth);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        if (!isEnabled()) {
            return false;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                handler.removeMessages(1);

                // Example: max 24, height 480 and y 120 give 24 - 6 = 18; touches above or below
                // the view fall outside 0 to max and are clamped by setProgress.
                setProgress(getMax() - (int) (getMax() * motionEvent.getY() / getHeight()));

                break;

            case MotionEvent.ACTION_UP: {
                setProgress(getMax() - (int) (getMax() * motionEvent.getY() / getHeight()));
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }

                handler.removeMessages(1);
                handler.removeMessages(2);

                // The popup stays visible for half a second after release; a new touch down
                // cancels this hide.
                handler.sendEmptyMessageDelayed(1, 500);

                break;
            }
            case MotionEvent.ACTION_CANCEL:
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                handler.removeMessages(1);
                handler.removeMessages(2);

                handler.sendEmptyMessageDelayed(1, 500);


                break;
            case MotionEvent.ACTION_DOWN:
                setProgress(getMax() - (int) (getMax() * motionEvent.getY() / getHeight()));
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }

                handler.removeMessages(1);
                handler.removeMessages(2);

                // Showing is delayed 300 ms, and message 2 then waits until the screen location is
                // known.
                handler.sendEmptyMessageDelayed(2, 300);



                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.changeListener = onSeekBarChangeListener;
        super.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    public void setSeekBarText(int pos) {
        if (popupText != null) {
            // Negative values already carry their minus sign, so only positive ones get a "+".
            popupText.setText((pos <= 0 ? "" : "+") + String.valueOf(pos));
        }
    }

}
