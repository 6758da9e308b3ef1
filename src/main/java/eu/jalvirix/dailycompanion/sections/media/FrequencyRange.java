/*
 * Holds the frequency and preset bounds of a radio band and the step between neighbouring values.
 * The range can be copied from another range or built from a list manager's ordered frequency and
 * preset lists, taking the ends as bounds and the gap between the first two entries as the step.
 */
package eu.jalvirix.dailycompanion.sections.media;

import app.media.listview.RadioListViewManager;

public class FrequencyRange
{
	public boolean enabled;
	public long startFreq;
	public long endFreq;
	public int stepFreq;
	public int minValue;
	public int maxValue;
	public int valueStep;
	
	public void copyFrom(FrequencyRange src)
	{
		// Sets enabled to true whatever src.enabled holds.
		enabled = true;
		startFreq = src.startFreq;
		endFreq = src.endFreq;
		stepFreq = src.stepFreq;
		minValue = src.minValue;
		maxValue = src.maxValue;
		valueStep = src.valueStep;
	}
	
	@Override
	public boolean equals(Object v)
	{
		boolean retVal = false;
		
		if (v == this)
		{
			retVal = true;
		}
		else if (v instanceof FrequencyRange)
		{
			FrequencyRange f = (FrequencyRange) v;
			// Compares every field except enabled, so ranges that differ only in that flag are
			// equal.
			retVal = startFreq == f.startFreq && 
					endFreq == f.endFreq &&  
					stepFreq == f.stepFreq &&  
					minValue == f.minValue &&  
					maxValue == f.maxValue &&  
					valueStep == f.valueStep; 
		} 
		
		return retVal;
	}

	public FrequencyRange()
	{
		
	}

	/**
	 * Needs at least two entries in each list, since index 1 is read.
	 */
	public FrequencyRange(RadioListViewManager manager)
	{
		enabled = true;
		int nF = manager.frequencies.size();
		int nP = manager.presets.size();
		startFreq = manager.frequencies.get(0);
		endFreq = manager.frequencies.get(nF-1);
		// Step is the gap between the first two entries: 87500 and 87550 give 50.
		stepFreq = (int) (manager.frequencies.get(1)-startFreq);
		minValue = manager.presets.get(0);
		maxValue = manager.presets.get(nP-1);
		valueStep = manager.presets.get(1)-minValue;
	}
}
