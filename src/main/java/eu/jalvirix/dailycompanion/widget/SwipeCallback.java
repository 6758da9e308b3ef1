package eu.jalvirix.dailycompanion.widget;

/**
 * Callback for the start and end of a swipe
 */
public interface SwipeCallback
{
	/**
	 * Implementers are told here when a swipe begins and below when it ends.
	 */
	void onSwipeStart();
	void onSwipeEnd();
}
