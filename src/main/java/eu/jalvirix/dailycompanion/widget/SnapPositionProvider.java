package eu.jalvirix.dailycompanion.widget;

/**
 * Implemented by layout managers that SnappyRecyclerView asks where a fling or drag should settle.
 */
public interface SnapPositionProvider {

	/**
	 * Given a velocity, returns the target position
	 *
	 * @param velocityX valocity in X direction
	 * @param velocityY velocity in Y direction
	 * @return position
	 */
	int getFlingTargetPosition(int velocityX, int velocityY);

	/**
	 * Return the current snap position
	 *
	 * @return position
	 */
	int getSnapPosition();
}
