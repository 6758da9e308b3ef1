/*
 * Sends a sample every second after a five-second wait and a connect. Before connecting, it puts a
 * fixed CarCfg.WhBase2 generator with the value 9.0 into the shared map. The per-timestamp hook is
 * empty, so that value stays the same for the whole run. The run stops when the story is ended or
 * the timestamp reaches mMaxDuration.
 */
package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;
import bosch.dse.sim.generators.FixedDdcPropertyGenerator;

import java.util.Map;

/**
 * A story with a fixed CarCfg.WhBase2 data point which still sends RBTs
 *
 */
public class UnsupportedVehicleStory extends AbstractBtrMiddlewareStory {
	private int mCurrentRbtTimestamp;
	/**
	 * The value -1 means no limit, since timestamps start at 1 and only grow.
	 */
	private int mMaxDuration = -1;

	/**
	 * Constructor
	 */
	public UnsupportedVehicleStory(final DataProviderProxy dataProvider) {
		super(dataProvider);
	}

	/**
	 * Constructor
	 */
	public UnsupportedVehicleStory(final DataProviderProxy dataProvider, final int maxDuration) {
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
		// This runs before connect, so it replaces any generator already in the map under this key
		// before the first sample is sent.
		generators.put("CarCfg.WhBase2", new FixedDdcPropertyGenerator("CarCfg.WhBase2", 9.0));

	}

	protected void updateGeneratorsAtTimestamp(final Map<String, AbstractDdcPropertyGenerator> generators, final int timestamp) {

	}

}
