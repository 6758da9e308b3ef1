/*
 * Runs the SimpleStory sample loop with no duration limit. Before the start it replaces the
 * radioID generator with a RadioIdPropertyGenerator built from two strings and the change
 * timestamp.
 */
package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;
import bosch.dse.sim.generators.RadioIdPropertyGenerator;

import java.util.Map;

/**
 * A story wher the VIN changes at simulation runtime
 */
public class VinChangeStory extends SimpleStory {
	private int mChangeTimestamp;

	/**
	 * Constructor
	 */
	public VinChangeStory(final DataProviderProxy dataProvider, final int changeTimestamp) {
		super(dataProvider);
		mChangeTimestamp = changeTimestamp;
	}

	@Override
	protected void updateGeneratorsBeforeStart(final Map<String, AbstractDdcPropertyGenerator> generators) {
		// mChangeTimestamp is passed through as given, and this class does not check it against
		// the loop's timestamps.
		generators.put("radioID", new RadioIdPropertyGenerator("CIAO", "CIAO2" , mChangeTimestamp));

	}
}
