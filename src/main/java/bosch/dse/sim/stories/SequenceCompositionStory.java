package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * A story where sub stories are executed in sequence
 */
public class SequenceCompositionStory extends AbstractBtrMiddlewareStory {
	private List<AbstractBtrMiddlewareStory> mStories = new ArrayList<>(2);

	/**
	 * Constructor
	 */
	public SequenceCompositionStory(final DataProviderProxy dataProvider) {
		super(dataProvider);
	}

	/**
	 * Add a subStory which will be run after the ones already added
	 */
	public SequenceCompositionStory addStory(final AbstractBtrMiddlewareStory subStory) {
		// Sub-stories run in the order they were added. Returning this lets calls be chained.
		mStories.add(subStory);
		return this;
	}

	@Override
	public void end() {
		super.end();
		// Each sub-story is ended too, so the running one stops at its next check of the flag.
		for (AbstractBtrMiddlewareStory subStory: mStories) {
			subStory.end();
		}
	}

	@Override
	protected void story() {
		for (AbstractBtrMiddlewareStory subStory: mStories) {
			// Each sub-story runs on the calling thread, and the next starts only after this one
			// returns. An empty list returns at once.
			subStory.story();
		}
	}
}
