/*
 * Turns flings and finished touches into snapped scrolls when the layout manager implements
 * SnapPositionProvider. A fling scrolls to the provider's velocity-based target. A touch that ends
 * while the list is idle scrolls to the provider's current snap position. Other layout managers
 * keep stock behaviour.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public final class SnappyRecyclerView extends RecyclerView
{
	
	public SnappyRecyclerView(Context context) {
		super(context);
	}
	
	public SnappyRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SnappyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean fling(int velocityX, int velocityY) {
		if (getLayoutManager() instanceof SnapPositionProvider) {
			final SnapPositionProvider positionProvider = (SnapPositionProvider) getLayoutManager();
			final int snapPosition = positionProvider.getFlingTargetPosition(velocityX, velocityY);
			// Returning true marks the fling as handled, so only this smooth scroll moves the
			// list.
			super.smoothScrollToPosition(snapPosition);
			return true;
		}

		return super.fling(velocityX, velocityY);
	}

	/**
	 * When a touch action is finished on the recyclerview. if the is a position provider,
	 * call getSnapPosition() to find the correct current position and scroll to it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);

		final LayoutManager layoutManager = getLayoutManager();
		// Requiring the idle state skips releases that already set off a fling scroll, so the two
		// snaps don't compete.
		if (layoutManager instanceof SnapPositionProvider
			&& (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			&& getScrollState() == SCROLL_STATE_IDLE){
			final SnapPositionProvider snapPositionProvider = (SnapPositionProvider) layoutManager;
			smoothScrollToPosition(snapPositionProvider.getSnapPosition());
		}

		return result;
	}
}
