package eu.jalvirix.dailycompanion.widget;

/**
 * Callback for when scrolling has settled
 */
public interface ScrollSettledListener
{
	/**
	 * Invoked once scrolling stops; no position or velocity is passed along.
	 */
	void onScrollSettled();
}
