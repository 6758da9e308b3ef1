/*
 * Acts as a plain FrameLayout, except that on an event whose masked action is ACTION_UP it first
 * calls Debouncer.isReady(). Interception itself is still decided by the parent class.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.storage.Debouncer;

public class ConcurrentFrameLayout extends FrameLayout {
	public ConcurrentFrameLayout(Context context) {
		super(context);
	}

	public ConcurrentFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConcurrentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
			Debouncer.isReady();
		return super.onInterceptTouchEvent(ev);
	}
}
