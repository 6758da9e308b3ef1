package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A story where the MW decides not to send all the DataValues in the RBT
 */
public class UnreliableRbtStory extends AbstractBtrMiddlewareStory {
	private int mCurrentRbtTimestamp;
	private int mMaxDuration = -1;
	private Random mRand;

	/**
	 * Constructor
	 */
	public UnreliableRbtStory(final DataProviderProxy dataProvider) {
		super(dataProvider);
		mRand = new Random(24); // Constant seed to have always the same results
	}

	/**
	 * Constructor
	 */
	public UnreliableRbtStory(final DataProviderProxy dataProvider, final int maxDuration) {
		super(dataProvider);
		mMaxDuration = maxDuration;
		mRand = new Random(24); // Constant seed to have always the same results
	}

	@Override
	protected void sendDataSample(final DataProviderProxy dataProvider, final Map<String, AbstractDdcPropertyGenerator> generators, final int timestamp) {

		// Always sent first, so the map must hold a "currentRBTTimestamp" entry.
		sendData(dataProvider, generators.get("currentRBTTimestamp").getNextData(timestamp));

		// Get all generators except the currentRBTTimestamp one
		Map<String, AbstractDdcPropertyGenerator> tmp = new HashMap<>(generators);
		// Works on a copy so the shared generator map keeps that entry.
		tmp.remove("currentRBTTimestamp");
		List<AbstractDdcPropertyGenerator> needToSend = new LinkedList<>(tmp.values());

		// Shuffling the values
		Collections.shuffle(needToSend, mRand);
		// Removing one random value from the list
		int randomIndex = mRand.nextInt(needToSend.size());
		// nextInt(size) gives 0..size-1, so exactly one generator is left out per sample; with
		// five others, four are sent. With no other generators, nextInt throws.
		if (randomIndex < needToSend.size()) {
			needToSend.remove(randomIndex);
		}

		for (AbstractDdcPropertyGenerator g: needToSend) {
			// The left-out generator's getNextData is not called for this timestamp.
			sendData(dataProvider, g.getNextData(timestamp));
		}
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

	}

}
