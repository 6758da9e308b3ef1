package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;
import bosch.dse.sim.generators.FixedDdcPropertyGenerator;

import java.util.Map;

/**
 * An example story where generators are updated differently at runtime
 */
public class KeyOnOffStory extends SimpleStory {
	private final int mKeyOnTimestamp;
	private final int mKeyOffTimestamp;

	/**
	 * Constructor which sets some generators at simulation setup and changes
	 * some of them @ a specific time
	 */
	public KeyOnOffStory(final DataProviderProxy dataProvider, final int maxDuration, final int keyOnTimestamp, final int keyOffTimestamp) {
		super(dataProvider, maxDuration);
		mKeyOnTimestamp = keyOnTimestamp;
		mKeyOffTimestamp = keyOffTimestamp;
	}

	@Override
	protected void updateGeneratorsAtTimestamp(final Map<String, AbstractDdcPropertyGenerator> generators, final int timestamp) {
		if (timestamp == mKeyOnTimestamp) {
			// The replacement stays in the map for every later timestamp until the other branch
			// fires. If both timestamps are equal, only key-on (4.0) applies. A timestamp the loop
			// never reaches never switches the value.
			generators.put("MuxInfo_L.KeySts", new FixedDdcPropertyGenerator("MuxInfo_L.KeySts", 4.0));
		} else if (timestamp == mKeyOffTimestamp) {
			generators.put("MuxInfo_L.KeySts", new FixedDdcPropertyGenerator("MuxInfo_L.KeySts", 1.0));
		}

	}

	@Override
	protected void updateGeneratorsBeforeStart(final Map<String, AbstractDdcPropertyGenerator> generators) {
		// Always override all the KeySts generator to be sure that the data point is the expected one
		generators.put("MuxInfo_L.KeySts", new FixedDdcPropertyGenerator("MuxInfo_L.KeySts", 1.0));

	}

}
