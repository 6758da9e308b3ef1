/*
 * Sends a sample every second with timestamps 1, 2, 3 and so on, after a five-second wait and a
 * connect. The two empty hooks let subclasses change the shared generator map, once before the
 * start and again before each sample.
 */
package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;

import java.util.Map;

/**
 * One of the most simple stories which sends both currentRBTTimestamp and other data points
 */
public class SimpleStory extends AbstractBtrMiddlewareStory {
	private int mCurrentRbtTimestamp;
	/**
	 * The value -1 means no limit, since the timestamp counts up from 1 and never equals it.
	 */
	private int mMaxDuration = -1;

	/**
	 * Constructor
	 */
	public SimpleStory(final DataProviderProxy dataProvider) {
		super(dataProvider);
	}

	/**
	 * Constructor
	 */
	public SimpleStory(final DataProviderProxy dataProvider, final int maxDuration) {
		super(dataProvider);
		mMaxDuration = maxDuration;
	}

	@Override
	protected void story() {
		updateGeneratorsBeforeStart(mGenerators);
		mCurrentRbtTimestamp = 1;

		simpleSleep(5000);
		connect(mDataProvider, mGenerators);

		// A limit of N sends timestamps 1 to N-1; for example, 4 sends samples 1, 2 and 3.
		while(!isEnded() && mCurrentRbtTimestamp != mMaxDuration)
		{
			updateGeneratorsAtTimestamp(mGenerators, mCurrentRbtTimestamp);
			sendDataSample(mDataProvider, mGenerators, mCurrentRbtTimestamp);
			simpleSleep(1000);
			mCurrentRbtTimestamp++;
		}
		disconnect(mDataProvider, mGenerators);
	}


	protected void updateGeneratorsBeforeStart(final Map<String, AbstractDdcPropertyGenerator> generators) {

	}

	protected void updateGeneratorsAtTimestamp(final Map<String, AbstractDdcPropertyGenerator> generators, final int timestamp) {

	}

}
