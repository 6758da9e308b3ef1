/*
 * Callback notified with a ChartEntry that has changed.
 */
package chart;

public interface ChartEntryListener {
	void onEntryChanged(ChartEntry entry);
}
