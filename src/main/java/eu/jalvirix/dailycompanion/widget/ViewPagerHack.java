/*
 * ViewPager whose touch interception logs the event's action with the exception and falls back to
 * not intercepting when the stock pager throws IllegalArgumentException.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.log.Logger;

/***
 * ViewPager that logs and swallows an IllegalArgumentException thrown while intercepting touch events.
 */
public class ViewPagerHack extends ViewPager
{
	public ViewPagerHack(Context context) {
		super(context);
	}

	public ViewPagerHack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Logger.logExceptionInfo(this, "event action " + ev.getAction(), e);
		}

		// Returning false leaves the gesture for the pager's children instead of claiming it.
		return false;
	}
}
