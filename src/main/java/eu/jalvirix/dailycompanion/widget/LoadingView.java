/*
 * Builds a full-size overlay that shows a progress spinner centred in the middle. It also swallows
 * every touch, so views underneath cannot be tapped while it is shown.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class LoadingView extends FrameLayout {
    public LoadingView(Context context) {
        super(context);
        this.initLayout(context);
    }

    /**
     * The overlay asks to fill its parent, and the spinner keeps its natural size with centre
     * gravity.
     */
    private void initLayout(Context ctx) {
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ProgressBar pb = new ProgressBar(ctx);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        spinnerParams.gravity = Gravity.CENTER;
        pb.setLayoutParams(spinnerParams);
        this.addView(pb);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initLayout(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initLayout(context);
    }

    /**
     * Returning true claims every touch event, so touches do not pass through to views behind the
     * overlay.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
