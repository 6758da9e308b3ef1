/*
 * Sends a sample every second after a five-second wait and a connect. Before each sample, a
 * 20-step cycle replaces the CarCfg.WhBase2 generator in the shared map, so its value switches
 * between 900.0 and 7.0 while the run goes on.
 */
package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;
import bosch.dse.sim.generators.FixedDdcPropertyGenerator;

import java.util.Map;

/**
 * A story where the CarCfg.WhBase2 data point changes periodically
 *
 */
public class UnsupportedAfterAWhileVehicleStory extends AbstractBtrMiddlewareStory {
	private int mCurrentRbtTimestamp;
	/**
	 * The value -1 means no limit, because timestamps start at 1 and only increase.
	 */
	private int mMaxDuration = -1;

	/**
	 * Constructor
	 */
	public UnsupportedAfterAWhileVehicleStory(final DataProviderProxy dataProvider) {
		super(dataProvider);
	}

	/**
	 * Constructor
	 */
	public UnsupportedAfterAWhileVehicleStory(final DataProviderProxy dataProvider, final int maxDuration) {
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
			mCurrentRbtTimestamp++;
		}
		disconnect(mDataProvider, mGenerators);
	}


	protected void updateGeneratorsBeforeStart(final Map<String, AbstractDdcPropertyGenerator> generators) {

	}

	protected void updateGeneratorsAtTimestamp(final Map<String, AbstractDdcPropertyGenerator> generators, final int timestamp) {
		// A replaced generator stays in the map until the next replacement. Timestamps 1 and 2 put
		// in 900.0 and timestamp 3 puts in 7.0, which holds through 19. Then 20, 21 and 22 put in
		// 900.0 again and 23 puts in 7.0, and the cycle repeats every 20 steps.
		if (timestamp > 0 && timestamp % 20 <= 2 && (timestamp % 20) >= 0) {
			generators.put("CarCfg.WhBase2", new FixedDdcPropertyGenerator("CarCfg.WhBase2", 900.0));
		} else if (timestamp % 20 == 3) {
			generators.put("CarCfg.WhBase2", new FixedDdcPropertyGenerator("CarCfg.WhBase2", 7.0));
		}

	}

}
