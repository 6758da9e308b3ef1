package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Full-screen overlay with a centered spinner that blocks interaction beneath it while shown.
 */
public class LoadingView extends FrameLayout {
    public LoadingView(Context context) {
        super(context);
        this.initLayout(context);
    }

    private void initLayout(Context ctx) {
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT; gravity 17 is CENTER.
        LayoutParams params = new LayoutParams(-1, -1);
        this.setLayoutParams(params);
        ProgressBar pb = new ProgressBar(ctx);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(-2, -2);
        params2.gravity = 17;
        pb.setLayoutParams(params2);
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
     * Consumes every touch so views underneath get no input while loading.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
