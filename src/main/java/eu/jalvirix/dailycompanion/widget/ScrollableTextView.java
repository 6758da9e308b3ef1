/*
 * Makes a TextView scroll its own content vertically, with wrapped lines and a scrollbar. Like a
 * marquee view it reports itself as always focused and ignores focus loss. Every new text resets
 * the scroll back to the top.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollableTextView extends TextView {
    public ScrollableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setupScrolling();
    }

    public ScrollableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupScrolling();
    }

    public ScrollableTextView(Context context) {
        super(context);
        this.setupScrolling();
    }

    /**
     * ScrollingMovementMethod lets touch and key events scroll the text. Turning off horizontal
     * scrolling keeps the lines wrapped, so only vertical scrolling is needed.
     */
    private void setupScrolling() {
        this.setVerticalScrollBarEnabled(true);
        this.setHorizontallyScrolling(false);
        this.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Always reports focus, and focus or window-focus losses are not passed on to the superclass.
     */
    public boolean isFocused() {
        return true;
    }

    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }

    }

    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }

    }

    /**
     * Scrolling to the top before the text changes means a new text never opens at the previous
     * text's scroll position.
     */
    public void setText(CharSequence text, BufferType type) {
        this.scrollTo(0, 0);
        super.setText(text, type);
    }
}
