package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;

/**
 * A story which sleeps an amount of milliseconds, then repeats another
 * story in an infinite loop until it is ended
 */
public class LooperStory extends AbstractBtrMiddlewareStory {
	private final AbstractBtrMiddlewareStory mStory;
	private int mInitialDelayMs;
	private int mRepetitionDelayMs;

	/**
	 * Constructor. You have to provide an impleementation of AbstractBtrMiddlewareStory
	 * which will be run in a infinite loop
	 */
	public LooperStory(final DataProviderProxy dataProvider, final AbstractBtrMiddlewareStory story, final int initialDelayMs, final int repetitionDelayMs) {
		super(dataProvider);
		mStory = story;
		mInitialDelayMs = initialDelayMs;
		mRepetitionDelayMs = repetitionDelayMs;
	}

	@Override
	public void end() {
		super.end();
		// Lets the loop exit after the current pass returns, while ending the sub-story makes that
		// pass return.
		mMustStop = true;
		mStory.end();
	}


	@Override
	protected void story() {
		// Cleared on each start, so a looper that was ended can run again.
		mMustStop = false;
		simpleSleep(mInitialDelayMs); // Sleep before starting the story

		while(!mMustStop) {
			// The same sub-story instance runs again on each pass on this thread.
			mStory.story();
			simpleSleep(mRepetitionDelayMs); // Sleep before repeating the story
		}
	}
}
