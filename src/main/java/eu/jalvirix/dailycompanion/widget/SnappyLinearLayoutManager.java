package eu.jalvirix.dailycompanion.widget;

import android.content.res.Resources;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A Linear layout manager with snapping functionality
 */
public class SnappyLinearLayoutManager extends LinearLayoutManager implements SnapPositionProvider
{

	private double physicalCoefficient;
	/**
	 * Exponent of the fling deceleration curve: ln(0.78)/ln(0.9) is about 2.358, so
	 * decelerationRate/(decelerationRate-1) is about 1.736.
	 */
	private static float decelerationRate = (float) (Math.log(0.78D) / Math.log(0.9D));


	/**
	 * Used by the scroller to compute the point for the target position
	 *
	 * @param velocity speed of scroll. used to estimate the travel distance
	 * @return distance
	 */
	private double computeFlingDistance(double velocity) {
		// Distance grows as a power of speed: exp(1.736 * ln(0.35|v|/k)) equals k *
		// (0.35|v|/k)^1.736, where k is friction times physicalCoefficient.
		return (ViewConfiguration.getScrollFriction() * physicalCoefficient) *
			Math.exp(decelerationRate / (decelerationRate - 1.0) * computeFlingLogTerm(velocity));
	}

	private double computeFlingLogTerm(double velocity) {
		/*
		computes the logarithmic term of the fling deceleration curve
		*/
		double l = Math.abs(velocity) * 0.35f;
		double k = ViewConfiguration.getScrollFriction() * physicalCoefficient;
		return Math.log(l / k);
	}

	/**
	 * Returns the snapped position based the fling velocity.
	 * It returns left or right depending on the sign of the velocity
	 *
	 * @param velocityX horizontal fling velocity
	 * @param velocityY vertical fling velocity
	 * @return snapped position
	 */
	@Override
	public int getFlingTargetPosition(int velocityX, int velocityY) {
		// With no children there is no edge view to measure from, so position 0 is returned.
		if (getChildCount() == 0) {
			return 0;
		}

		final boolean isHorizontal = getOrientation() == HORIZONTAL;
		if (isHorizontal) {
			// Child 0 is the first attached view. Its offset, size and adapter position anchor the
			// estimate for the whole list.
			return computeTargetPosition(velocityX, getChildAt(0).getLeft(), getChildAt(0).getWidth(), getPosition(getChildAt(0)));
		} else {
			return computeTargetPosition(velocityY, getChildAt(0).getTop(), getChildAt(0).getHeight(), getPosition(getChildAt(0)));
		}
	}

	/**
	 * This method does the actual scrolling. We use the compute scroll vector for position and
	 * we snap the left view to the correct position.
	 *
	 * @param recyclerView     instance
	 * @param state            for client recycler view
	 * @param targetPosition result of math
	 */
	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int targetPosition) {
		// SNAP_TO_START lines up the target item's leading edge with the list's start, in both
		// orientations.
		LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				return SnappyLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
			}

			@Override
			protected int getHorizontalSnapPreference() {
				return SNAP_TO_START;
			}

			@Override
			protected int getVerticalSnapPreference() {
				return SNAP_TO_START;
			}
		};

		smoothScroller.setTargetPosition(targetPosition);
		startSmoothScroll(smoothScroller);
	}

	/**
	 * Turns the signed fling distance into item steps, assuming every item is as large as child 0.
	 * In vertical mode childWidth holds the height. A positive velocity adds one more item, and a
	 * negative one stops at position 0. Example: index 3, left -40, size 100, distance 250 forward
	 * gives 3 + 2.1 + 1 = 6.1, which becomes 6. The same fling backward gives 3 - 2.9 = 0.1, which
	 * becomes 0.
	 */
	private int computeTargetPosition(int velocity, int edgeChildLocation, int childWidth, int edgeChildIndex) {
		double velocityMagnitude = Math.sqrt(velocity * velocity);
		double flingDistance = computeFlingDistance(velocityMagnitude);
		double signedFlingDistance = velocity > 0 ? flingDistance : -flingDistance;

		double currentScrollPosition = edgeChildLocation;
		double shift = velocity < 0 ? Math.max(edgeChildIndex + (currentScrollPosition + signedFlingDistance) / childWidth, 0) :
									  edgeChildIndex + (currentScrollPosition + signedFlingDistance) / childWidth + 1;

		// The cast truncates toward zero. Positions past the item count are not clamped here.
		return (int) shift;
	}

	/**
	 * @return The position of the snapped view
	 */
	@Override
	public int getSnapPosition() {
		if (getChildCount() == 0) {
			return 0;
		}

		final View currentView = getChildAt(0);
		int currentPosition = getPosition(currentView);
		final boolean isHorizontal = getOrientation() == HORIZONTAL;

		if (isHorizontal) {
			// Child 0 is partly scrolled out. If more than half of it is hidden, the next item
			// becomes the target. Example: width 100 and left -60 gives 60 > 50, so
			// currentPosition + 1.
			return Math.abs(currentView.getLeft()) > currentView.getMeasuredWidth() / 2 ?
				   currentPosition + 1 : currentPosition;
		} else {
			return Math.abs(currentView.getTop()) > currentView.getMeasuredHeight() / 2 ?
				   currentPosition + 1 : currentPosition;
		}
	}

	@SuppressWarnings("unused")
	protected SnappyLinearLayoutManager() {
		super(null);
		final float ppi = Resources.getSystem().getDisplayMetrics().density * 160.0f;
		// Same physical model as the platform scroller: gravity (m/s^2) * inches per meter * ppi * tuning
		physicalCoefficient = SensorManager.GRAVITY_EARTH * 39.37f * ppi * 0.84f;
	}
}
