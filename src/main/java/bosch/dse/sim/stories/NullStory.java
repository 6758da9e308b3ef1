package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;

/**
 * A story which does nothing
 */
public final class NullStory extends AbstractBtrMiddlewareStory {

	/**
	 * Constructor
	 */
	public NullStory(final DataProviderProxy dataProvider) {
		super(dataProvider);
	}

	/**
	 * Returns at once; nothing is connected or sent.
	 */
	@Override
	protected void story() { // No need to do anything, story does nothing
		return;
	}

}
