package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Reports itself as always focused and ignores focus loss, so a marquee-ellipsized single line
 * keeps scrolling even when another view holds focus.
 */
public class MarqueeTextView extends AppCompatTextView {
    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context) {
        super(context);
    }

    /**
     * The TextView marquee runs only while the view counts as focused, so answering true keeps it
     * moving.
     */
    public boolean isFocused() {
        return true;
    }

    /**
     * Passes only focus gains to the superclass, so losing focus never reaches the code that would
     * stop the marquee.
     */
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }

    }

    /**
     * Losing window focus is dropped in the same way, so the marquee keeps running when a dialog
     * or another window appears.
     */
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }

    }
}
