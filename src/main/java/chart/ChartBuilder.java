/*
 * Turns a list of per-class sample counts for one driving metric into a bar chart of percentages.
 * buildChart copies the counts into an array. groupValues merges classes that share a level into
 * one labelled total per level, and toPercentages divides each total by the grand total. The
 * rounded whole percentages are then nudged toward 100 before the entries, optionally reversed, go
 * to a BarChart. The context supplies both the chart view and the title strings.
 */
package chart;

import android.content.Context;

import app.storage.Pair2;
import app.log.Logger;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.data_visualisation.charts.bar.BarChart;
import eu.jalvirix.dailycompanion.sections.drivingstyle.metric.EcoState;
import eu.jalvirix.dailycompanion.sections.drivingstyle.metric.EngineStatus;
import eu.jalvirix.dailycompanion.sections.drivingstyle.metric.FuelClass;
import eu.jalvirix.dailycompanion.sections.drivingstyle.metric.GearPosition;
import eu.jalvirix.dailycompanion.sections.drivingstyle.metric.GsiClass;
import eu.jalvirix.dailycompanion.sections.drivingstyle.metric.RpmClass;
import eu.jalvirix.dailycompanion.sections.drivingstyle.metric.SpeedClass;
import eu.jalvirix.dailycompanion.sections.drivingstyle.metric.TorqueClass;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ChartBuilder {

	private Context context;

	public ChartBuilder(Context context) {
		this.context = context;
	}

	public enum ChartType {
		FUEL_CONSUMPTION_DIESEL, FUEL_CONSUMPTION_CNG, SPEED, ENGINE_MODE, ENGINE_LOAD, ECO_MODE, GEAR, GSI, RPM
	}

	/**
	 * classValues[i] is the count for the metric's i-th enum constant, and classLevels maps each
	 * constant to a level index in 0..classCount-1. Constants sharing a level are summed under the
	 * label of the first one seen. Example: counts {5,3,2} with level indexes {0,0,1} give [(8,
	 * label of constant 0), (2, label of constant 2)]. classLevels must be at least as long as
	 * classValues, and every level must receive a value, because a level left null fails later
	 * when toPercentages reads it.
	 */
	private LinkedList<Pair2<Integer, String>> groupValues(final ChartType type, final int[] classValues) {
		LinkedList<Pair2<Integer, String>> list = new LinkedList<>();
		int zz, classCount = 0;
		int[] classLevels = null;
		boolean valid = true;
		switch(type) {
			case ENGINE_MODE: {
				classCount = EngineStatus.uniqueLevelCount;
				classLevels = EngineStatus.buildLevelIndexes();
			} break;
			case ENGINE_LOAD: {
				classCount = TorqueClass.uniqueLevelCount;
				classLevels = TorqueClass.buildLevelIndexes();
			} break;
			case ECO_MODE: {
				classCount = EcoState.uniqueLevelCount;
				classLevels = EcoState.buildLevelIndexes();
			} break;
			case GEAR: {
				classCount = GearPosition.uniqueLevelCount;
				classLevels = GearPosition.buildLevelIndexes();
			} break;
			case GSI: {
				classCount = GsiClass.uniqueLevelCount;
				classLevels = GsiClass.buildLevelIndexes();
			} break;

			case FUEL_CONSUMPTION_DIESEL:
			case FUEL_CONSUMPTION_CNG: {
				classCount = FuelClass.uniqueLevelCount;
				classLevels = FuelClass.buildLevelIndexes();
			} break;

			case RPM: {
				classCount = RpmClass.uniqueLevelCount;
				classLevels = RpmClass.buildLevelIndexes();
			} break;
			
			case SPEED: {
				classCount = SpeedClass.uniqueLevelCount;
				classLevels = SpeedClass.buildLevelIndexes();
			} break;

			// No current ChartType constant reaches this branch; an unmatched type would yield an
			// empty list.
			default: {
				valid = false;
			} break;
		}
		if (!valid) return list;

		//initialize total values per class
		for (zz = 0; zz < classCount; zz++)
			list.add(null);

		//for each class in the values
		for(zz = 0; zz < classValues.length; zz++) {
			final int idx = classLevels[zz];
			Pair2<Integer, String> pair = list.get(idx);
			// The first class of a level creates the pair, and later classes add their counts into
			// it in place.
			if(pair == null)
				list.set(idx, new Pair2<>(classValues[zz], labelFor(type, zz)));
			else
				pair.first += classValues[zz];
		}
		return list;
	}

	/**
	 * classIndex is the enum ordinal of the class, so the label comes from that constant. "?" is
	 * returned only for an unmatched type.
	 */
	private String labelFor(final ChartType type, final int classIndex) {
		switch (type) {
			case FUEL_CONSUMPTION_DIESEL:
			case FUEL_CONSUMPTION_CNG: {
				return FuelClass.values()[classIndex].getLabel();
			}
			case SPEED:
				return SpeedClass.values()[classIndex].getLabel();
			case ENGINE_MODE:
				return EngineStatus.values()[classIndex].getLabel();
			case ENGINE_LOAD:
				return TorqueClass.values()[classIndex].getLabel();
			case ECO_MODE:
				return EcoState.values()[classIndex].getLabel();
			case GEAR:
				return GearPosition.values()[classIndex].getLabel();
			case GSI:
				return GsiClass.values()[classIndex].getLabel();
			case RPM:
				return RpmClass.values()[classIndex].getLabel();
		}
		return "?";
	}

	/**
	 * Produces fractions in 0..1, not percents. A grand total of zero makes every fraction 0/0,
	 * which is NaN in float division.
	 */
	private LinkedList<Pair2<Float, String>> toPercentages(final LinkedList<Pair2<Integer, String>> classValues) {
		LinkedList<Pair2<Float, String>> list = new LinkedList<>();
		int total = 0;
		for (Pair2<Integer, String> pair : classValues) {
			total += pair.first;
		}
		for (Pair2<Integer, String> pair : classValues) {
			list.add(new Pair2<>(1.0f * pair.first / total, pair.second));
		}
		return list;
	}

	public BarChart buildChart(final ChartType type, List<Integer> values) {
		return buildChart(type, values, false);
	}

	public BarChart buildChart(final ChartType type, List<Integer> values, boolean reverse) {
		BarChart barChart = new BarChart(context);
		List<ChartEntry> entries = new LinkedList<ChartEntry>();

		int zz;
		// Unboxing each element throws NullPointerException on a null element.
		int[] vv = new int[values.size()];
		for(zz = 0; zz < values.size(); zz++)
			vv[zz] = values.get(zz);

		LinkedList<Pair2<Integer, String>> classValues = groupValues(type, vv);
		LinkedList<Pair2<Float, String>> percentages = toPercentages(classValues); //convert values to percentages

		float sum = 0;
		ChartEntry highest = null;
		for (Pair2<Float, String> pair2 : percentages) {
			float val = pair2.first;

			// Example: 0.3333 becomes 33.
			int rounded100 = Math.round(val * 100.0f);

			ChartEntry entry = new ChartEntry(val, pair2.second, String.format("%s", rounded100 ));
			sum += rounded100;

			// Compares the raw fractions; on a tie the earlier entry is kept.
			if (highest == null || highest.value < entry.value) { //search highest, as the sum of the rounded percentages may not be 100%
				highest = entry;
			}

			entries.add(entry);
		}

		// Example: three equal shares round to 33 each and sum to 99, so the first entry shows 34
		// and its value rises by 0.01. Only one point is moved, whatever the size of the gap.
		if (sum != 100f) {
			if (highest != null) {
				Logger.logSilent(this, "The sum of the percentages of a DSE chart is not 100% ("+sum+")");
				if (sum > 100f) {
					//if the sum is over 100 percents remove one percent from the highest value
					highest.percentText = String.format("%s", Math.round(highest.value * 100f) - 1);
					highest.value = (float) (highest.value - .01d);
				} else {
					//if the sum is below 100 percents add one percent to the highest value
					highest.percentText = String.format("%s", Math.round(highest.value * 100f) + 1);
					highest.value = (float) (highest.value + .01d);
				}
			}
		}
		// Reversing happens after the correction, so it changes only the order, not any value.
		if (reverse) Collections.reverse(entries);

		barChart.setTopTitleText(titleFor(type));
		barChart.setDataSet(entries, type);
		return barChart;
	}

	private String titleFor(final ChartType type) {
		int id;
		switch (type) {
			case ENGINE_MODE:
				id = R.string.dse_stats_title_chart_engine_mode;
				break;
			case ENGINE_LOAD:
				id = R.string.dse_stats_title_chart_engine_load;
				break;
			case ECO_MODE:
				id = R.string.dse_stats_title_chart_eco_mode;
				break;
			case GEAR:
				id = R.string.dse_stats_title_chart_gear;
				break;
			case GSI:
				id = R.string.dse_stats_title_chart_gsi;
				break;
			case FUEL_CONSUMPTION_CNG:
				id = R.string.dse_stats_title_chart_fuel_consumption_cng;
				break;
			case FUEL_CONSUMPTION_DIESEL:
				id = R.string.dse_stats_title_chart_fuel_consumption_diesel;
				break;
			case RPM:
				id = R.string.dse_stats_title_chart_rpm;
				break;
			// SPEED is the only constant not listed above, so it is the case that lands here.
			default:
				id = R.string.dse_stats_title_chart_speed;
		}
		return context.getString(id);
	}
}
