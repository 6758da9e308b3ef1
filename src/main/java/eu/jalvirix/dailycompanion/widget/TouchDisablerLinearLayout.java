/*
 * LinearLayout that can take touch gestures away from its children. While the flag set by
 * setInterceptTouchEvents is true, it intercepts every event, so the layout itself handles the
 * gesture rather than its children.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TouchDisablerLinearLayout extends LinearLayout
{
	private boolean interceptTouchEvents;

	public TouchDisablerLinearLayout(Context context) {
		super(context);
	}

	public TouchDisablerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchDisablerLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With the flag false, LinearLayout's default interception decides.
		return interceptTouchEvents || super.onInterceptTouchEvent(ev);
	}

	/**
	 * Sets the touch event intercept flag used by Touch hierarchy
	 *
	 * @param disableTouch the flag for touch interception
	 */
	public void setInterceptTouchEvents(boolean disableTouch) {
		interceptTouchEvents = disableTouch;
	}
}
