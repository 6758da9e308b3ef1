/*
 * Simulates a data source whose sample timestamps jump forward, with gaps every tenth sample.
 * After a five-second wait the story connects and then sends one sample per second through
 * sendDataSample, starting at timestamp 1. The two hooks run on the shared mGenerators map before
 * the first connect and before each sample. The run stops when the story is ended or the timestamp
 * equals mMaxDuration.
 */
package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;

import java.util.Map;

/**
 * A story which sends RBTs with invalid (jumping) timestamps
 *
 */
public class InvalidTimestampStory extends AbstractBtrMiddlewareStory {
	private int mCurrentRbtTimestamp;
	/**
	 * With the default -1 only ending the story stops the loop, because timestamps start at 1 and
	 * only grow.
	 */
	private int mMaxDuration = -1;

	/**
	 * Constructor
	 */
	public InvalidTimestampStory(final DataProviderProxy dataProvider) {
		super(dataProvider);
	}

	/**
	 * Constructor
	 */
	public InvalidTimestampStory(final DataProviderProxy dataProvider, final int maxDuration) {
		super(dataProvider);
		mMaxDuration = maxDuration;
	}


	@Override
	protected void story() {

		updateGeneratorsBeforeStart(mGenerators);
		mCurrentRbtTimestamp = 1;

		simpleSleep(5000);
		connect(mDataProvider, mGenerators);

		while(!isEnded() && mCurrentRbtTimestamp != mMaxDuration)
		{
			updateGeneratorsAtTimestamp(mGenerators, mCurrentRbtTimestamp);
			sendDataSample(mDataProvider, mGenerators, mCurrentRbtTimestamp);
			simpleSleep(1000);
			// Skip some timestamps every 10 and 20 samples
			if (mCurrentRbtTimestamp > 0 && mCurrentRbtTimestamp % 20 == 0) {
				mCurrentRbtTimestamp += 5;
			} else if (mCurrentRbtTimestamp > 0 && mCurrentRbtTimestamp % 10 == 0){
				mCurrentRbtTimestamp += 1;
			}
			mCurrentRbtTimestamp++;
		}
		disconnect(mDataProvider, mGenerators);
	}

	protected void updateGeneratorsBeforeStart(final Map<String, AbstractDdcPropertyGenerator> generators) {

	}

	protected void updateGeneratorsAtTimestamp(final Map<String, AbstractDdcPropertyGenerator> generators, final int timestamp) {

	}

}
