/*
 * Mutable bar data point whose value is a fraction of the total. percentText is kept separately so
 * that it can be corrected.
 */
package chart;

public class ChartEntry {

	public ChartEntry(float value, String valueLabel, String percentLabel) {
		this.value = value;
		this.label = valueLabel;
		this.percentText = percentLabel;
	}

	public int minIndex = -1;
	public int maxIndex = -1;

	public float value;
	public String percentText;
	public String label;
	
}
