/*
 * Runs two connected phases with a pause between them. It waits initialWaitTime_s seconds,
 * connects, and sends one sample per second until the timestamp reaches
 * mFirstConnectionDuration_s. It then waits one more second, disconnects, stays away for
 * mDisconnectionDuration_s seconds, and reconnects. In the second phase the timestamps go on from
 * the same counter until the story is ended.
 */
package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;

import java.util.Map;

/**
 * A story which sends RBTs, then disconnects and reconnects
 */
public class UnsupportedDisconnectSupportedStory extends AbstractBtrMiddlewareStory {
	private final int mInitialWaitTime_s;
	private final int mFirstConnectionDuration_s;
	private final int mDisconnectionDuration_s;
	private int mCurrentRbtTimestamp;

	/**
	 * Constructor
	 *
	 * @param initialWaitTime_s Time [s] before the first connection
	 * @param firstConnectionDuration_s Simulation time [s] after which the disconnection happens
	 * @param disconnectionDuration_s	Time [s] between disconnection and reconnection
	 */
	public UnsupportedDisconnectSupportedStory(final DataProviderProxy dataProvider, final int initialWaitTime_s, final int firstConnectionDuration_s, final int disconnectionDuration_s) {
		super(dataProvider);
		mInitialWaitTime_s = initialWaitTime_s;
		mFirstConnectionDuration_s = firstConnectionDuration_s;
		mDisconnectionDuration_s = disconnectionDuration_s;
		mCurrentRbtTimestamp = 1;
	}



	@Override
	protected void story() {

		updateGeneratorsBeforeStart(mGenerators);
		mCurrentRbtTimestamp = 1;

		// The constructor takes seconds, and simpleSleep is given milliseconds, so the value is
		// multiplied by 1000.
		simpleSleep(mInitialWaitTime_s * 1000);

		connect(mDataProvider, mGenerators);
		// This phase does not check isEnded and stops only when the counter equals the limit. For
		// example, a limit of 3 sends timestamps 1 and 2 before the disconnect.
		while(mCurrentRbtTimestamp != mFirstConnectionDuration_s)
		{
			updateGeneratorsAtTimestamp(mGenerators, mCurrentRbtTimestamp);
			sendDataSample(mDataProvider, mGenerators, mCurrentRbtTimestamp);
			simpleSleep(1000);
			mCurrentRbtTimestamp++;
		}

		// Disconnect
		simpleSleep(1000);
		disconnect(mDataProvider, mGenerators);



		// The counter is not reset here, so with a first-phase limit of 3 the second phase resumes
		// at timestamp 3.
		simpleSleep(mDisconnectionDuration_s * 1000);
		connect(mDataProvider, mGenerators);
		// This phase has no duration limit and runs only until end() is called.
		while(!isEnded())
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
