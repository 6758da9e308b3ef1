/*
 * Shows aggregated driving statistics and bar charts for one vehicle's trips, chosen by the "vin"
 * argument, over a range of days picked with a RangeSeekBar. onCreateView loads that vehicle's
 * trips. initRange then groups them by local start of day into tripsByDay and a sorted
 * dayTimestamps array, and sets the bounds of the bar. Each finished range change is deferred
 * through a Handler to updateRange. When the range holds trips, updateRange moves leftIndex and
 * rightIndex over the days that have trips, aggregates those trips through DseManager and rebuilds
 * the charts; otherwise it shows the no-data label. lastLeftValue and lastRightValue remember the
 * previous thumb days so syncThumbIndices can tell which way each thumb moved, and they survive
 * recreation with the indices in the saved state.
 */
package eu.jalvirix.dailycompanion.sections.dse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.log.Logger;
import app.drive.data.TripSummary;
import app.drive.data.TripStatisticsSummary;
import app.storage.DateFormatType;
import app.storage.BroadcastSender;
import app.storage.VehicleDatabase;
import app.model.Trip;
import chart.ChartBuilder;
import chart.ChartBuilder.ChartType;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.data_visualisation.charts.bar.BarChart;
import eu.jalvirix.dailycompanion.data_visualisation.isomaps.GridMap;
import eu.jalvirix.dailycompanion.data_visualisation.rangeseekbar.RangeSeekBar;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DseStatsFragment extends PermissionFragment implements RangeSeekBar.OnRangeSeekBarChangeListener {

    private TextView              distanceValue;
    private TextView              consumptionValue;
    private TextView              averageSpeedValue;
    private TextView              fromLabel;
    private TextView              toLabel;
    private TextView              fuelTypeLabel;
    private TextView              noGpsLabel;
    LinearLayout                  chartContainer;
    private RangeSeekBar          rangeSeekBar;
    /**
     * Keeps at most one fractional digit; it is used for the distance in kilometres and for the
     * rounded average speed.
     */
    private DecimalFormat         decimalFormat = new DecimalFormat("#.#");
    private List<TripSummary>     trips;
    private DseManager            dseDataManager;
    private ChartBuilder          chartFactory;
    private TripStatisticsSummary tripStats;
    /**
     * Maps a local midnight in milliseconds to that day's trips, kept in the order of the loaded
     * list; only initRange fills it.
     */
    private HashMap<Long, LinkedList<TripSummary>> tripsByDay = new HashMap<>();
    /**
     * Keys of tripsByDay in ascending order; leftIndex..rightIndex, both inclusive, selects the
     * days whose trips feed the statistics.
     */
    private long[] dayTimestamps;
    /**
     * Indices into dayTimestamps; the loops in syncThumbIndices keep leftIndex no greater than
     * rightIndex and both inside the array.
     */
    private int leftIndex;
    private int rightIndex;
    /**
     * Thumb days at the last update, compared with new thumb values to find each thumb's
     * direction; initRange seeds the right one with an end-of-day value.
     */
    private long lastLeftValue;
    private long lastRightValue;
    private boolean hasData = false;
    private String vin;

    @Override @Nullable public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dse_trip_score_charts, container, false);
        FragmentActivity activity = getActivity();
        Bundle bundle = getArguments();
        // Requires arguments carrying "vin", since getArguments() is dereferenced without a check.
        vin = bundle.getString("vin");

        chartContainer = (LinearLayout) view.findViewById(R.id.top_linear_layout);
        distanceValue = (TextView) view.findViewById(R.id.trip_distance_value);
        consumptionValue = (TextView) view.findViewById(R.id.consumption_value);
        averageSpeedValue = (TextView) view.findViewById(R.id.average_speed_value);
        rangeSeekBar = (RangeSeekBar) view.findViewById(R.id.rangeSeekBar);
        fromLabel = (TextView) view.findViewById(R.id.rangeFrom);
        toLabel = (TextView) view.findViewById(R.id.rangeTo);
        noGpsLabel = (TextView) view.findViewById(R.id.no_gps_label);
        fuelTypeLabel = (TextView) view.findViewById(R.id.fuelConsumptionLabel);

        dseDataManager = DseManager.getInstance(activity);
        chartFactory = new ChartBuilder(activity);

        // loadSorted takes a set of VINs, so a one-element set restricts the trips to this
        // vehicle.
        Set<String> vins = new HashSet<>();
        vins.add(vin);
        trips = TripSummary.loadSorted(dseDataManager, vins);
        // initRange must run first because updateRange reads tripsByDay and dayTimestamps; this
        // first update runs synchronously with the initial or restored thumb values.
        if (trips.size() != 0) {
            initRange(savedInstanceState);
            updateRange(lastLeftValue, lastRightValue);
        } else {
            // With no trips initRange is skipped, so no listener is registered on the bar and
            // dayTimestamps stays null.
            rangeSeekBar.setEnabled(false);
        }

        Trip trip = VehicleDatabase.findVinContainerByVin(vin);
        if (trip != null) {
            showMessage(BroadcastSender.formatVehicleTitle(trip.getTitle(), trip.getRemoteId(), null));
        } else {
            showMessage(BroadcastSender.formatVehicleTitle("???", "---", null));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These four keys are the ones initRange reads back on recreation; renaming one on either
        // side loses the restored range.
        outState.putLong("lastLeftValue", lastLeftValue);
        outState.putLong("lastRightValue", lastRightValue);
        outState.putInt("leftIndex", leftIndex);
        outState.putInt("rightIndex", rightIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * returns the date corresponding to the beginning of the current day
     */
    private Date startOfDay(Date timestamp) {
        // Calendar.getInstance uses the default time zone, so day boundaries are local midnights;
        // 14:37:12.345 becomes 00:00:00.000 of the same day.
        Calendar userCalendar = Calendar.getInstance();
        userCalendar.setTime(timestamp);
        userCalendar.set(Calendar.HOUR_OF_DAY, 0);
        userCalendar.set(Calendar.MINUTE, 0);
        userCalendar.set(Calendar.SECOND, 0);
        userCalendar.set(Calendar.MILLISECOND, 0);
        return userCalendar.getTime();
    }

    /**
     * checks if there are trips in the day interval [start, end]
     */
    private boolean hasTripsInRange(long start, long end) {
        // Both ends are normalised to local midnight so they compare equal to tripsByDay keys.
        start = startOfDay(new Date(start)).getTime();
        end = startOfDay(new Date(end)).getTime();

        // The end day is checked up front because the loop below stops one day before it.
        boolean hasTrips = tripsByDay.containsKey(start) || tripsByDay.containsKey(end);
        Calendar calendar = Calendar.getInstance();

        // Steps one calendar day at a time; adding Calendar.DATE keeps the value on midnight
        // across daylight-saving changes. Example: start day 1, end day 4, trips only on day 3:
        // the endpoint check fails, then days 1, 2 and 3 are tested and true is returned.
        while (start < end && !hasTrips) {
            hasTrips = tripsByDay.containsKey(start);
            calendar.setTimeInMillis(start);
            calendar.add(Calendar.DATE, 1);
            start = calendar.getTimeInMillis();
            calendar.clear();
        }
        return hasTrips;
    }

    @Override public BaseActivity.FrameType getBackgroundType() {
        return BaseActivity.FrameType.COMPLETE;
    }

    private void showStats() {
        // View changes run in one Runnable posted to the handler from
        // BroadcastSender.getHandler(); it reads tripStats when it runs, not when it is posted.
        BroadcastSender.getHandler().post(new Runnable() {
            @Override public void run() {
                noGpsLabel.setVisibility(View.GONE);
                // Exactly zero shows "---"; otherwise the value is divided by 1000 and formatted,
                // so 12340.0 becomes "12.3".
                final String distance =
                    tripStats.distance == 0.0 ? "---" : decimalFormat.format(tripStats.distance / 1000.0);
                distanceValue.setText(distance);
                consumptionValue.setText(tripStats.formatAverageFuelConsumption());
                averageSpeedValue.setText(decimalFormat.format(tripStats.roundedAverageSpeed()));
                // Clearing first stops repeated updates from stacking charts; the first child of
                // chartContainer stays in place.
                clearChartViews();
                ChartType fuelChartType;
                // isCng picks both the label text and the chart type used for the fuel consumption
                // chart further down.
                if(tripStats.isCng()) {
                    fuelTypeLabel.setText(getActivity().getText(R.string.dse_fuel_stats_cng));
                    fuelChartType = ChartType.FUEL_CONSUMPTION_CNG;
                } else {
                    fuelTypeLabel.setText(getActivity().getText(R.string.dse_fuel_stats_diesel));
                    fuelChartType = ChartType.FUEL_CONSUMPTION_DIESEL;
                }
                // Speed, engine mode and engine load charts are always added, in this order; the
                // other charts follow only when tripStats reports data for them.
                BarChart statsChart =
                    chartFactory.buildChart(ChartType.SPEED, tripStats.speedClassList);
                BarChart engineChart =
                    chartFactory.buildChart(ChartType.ENGINE_MODE, tripStats.engineStatusList);
                BarChart loadChart =
                    chartFactory.buildChart(ChartType.ENGINE_LOAD, tripStats.torqueClassList);
                chartContainer.addView(statsChart);
                chartContainer.addView(engineChart);
                chartContainer.addView(loadChart);

                if(tripStats.hasFuelConsumptionClass()) {
                    BarChart fuelConsumptionChart =
                        chartFactory.buildChart(fuelChartType, tripStats.fuelConsumptionClassList, true);
                    chartContainer.addView(fuelConsumptionChart);
                }
                if(tripStats.hasEcoModeClass()) {
                    BarChart ecoIdexChart =
                        chartFactory.buildChart(ChartType.ECO_MODE, tripStats.ecoModeClassList);
                    chartContainer.addView(ecoIdexChart);
                }
                if(tripStats.hasGearClass()) {
                    BarChart gearChart =
                        chartFactory.buildChart(ChartType.GEAR, tripStats.gearClassList);
                    chartContainer.addView(gearChart);
                }
                if(tripStats.hasGsiClass()) {
                    BarChart gsiChart =
                        chartFactory.buildChart(ChartType.GSI, tripStats.gsiClassList);
                    chartContainer.addView(gsiChart);
                }
                if(tripStats.hasRpmClass()) {
                    BarChart rpmChart =
                        chartFactory.buildChart(ChartType.RPM, tripStats.rpmClassList);
                    chartContainer.addView(rpmChart);
                }
                if(tripStats.hasFuelUsage()) {
                    GridMap routeMap = new GridMap(getActivity());
                    routeMap.setMatrix(tripStats.fuelUsageMap);
                    chartContainer.addView(routeMap);
                }
                // Ends the progress indicator that onRangeValuesChanged starts with showProgress.
                hideProgress();
            }
        });
    }

    /**
     * Collects every trip of the days from dayTimestamps[leftIndex] through
     * dayTimestamps[rightIndex] and lets DseManager aggregate them into tripStats; tripsByDay.get
     * cannot return null here because each dayTimestamps entry is a key of tripsByDay.
     */
    private void computeStats() {

        List<TripSummary> toCompute = new LinkedList<>();
        int start = leftIndex;
        int stop = rightIndex;

        Logger.logSilent("DseStatsSection", "leftIndex " + leftIndex);
        Logger.logSilent("DseStatsSection", "rightIndex " + rightIndex);
        for (int i = start; i <= stop; i++) {
            for (TripSummary trip : tripsByDay.get(dayTimestamps[i])) {
                toCompute.add(trip);
            }
        }
        Logger.logSilent("DseStatsSection", "toCompute" + toCompute.size());
        tripStats = dseDataManager.getTripStatistics(toCompute);
    }

    /**
     * Removes every child after index 0; with one child or none, nothing changes.
     */
    private void clearChartViews() {
        if (chartContainer.getChildCount() > 1) {
            chartContainer.removeViews(1, chartContainer.getChildCount() - 1);
        }
    }

    /**
     * Resets the three summary values to "---", drops the charts and shows noGpsLabel in the chart
     * container, all in one posted Runnable.
     */
    private void showNoData() {
        BroadcastSender.getHandler().post(new Runnable() {
            @Override public void run() {
                distanceValue.setText("---");
                consumptionValue.setText("---");
                averageSpeedValue.setText("---");
                clearChartViews();
                chartContainer.addView(noGpsLabel);
                noGpsLabel.setVisibility(View.VISIBLE);
                hideProgress();
            }
        });
    }

    /**
     * Moves the indices so they bracket the trip days inside the new thumb range, picking a
     * direction by comparing normalised thumb days with the last values. Example, dayTimestamps
     * [d1, d3, d7] with indices 0 and 2: moving the right thumb from d7 to d5 decrements
     * rightIndex past d7 and stops at 1 (d3); moving the left thumb from d1 to d2 then increments
     * leftIndex to 1, where it meets rightIndex.
     */
    public void syncThumbIndices(long left, long right) {
        long normRight = startOfDayMillis(right);
        long normLeft = startOfDayMillis(left);
        // This local copy shadows the field, which updateRange only overwrites after this method
        // returns.
        long lastRightValue = this.lastRightValue;

        if (lastRightValue > normRight) {
            Logger.logSilent("DseStatsSection", "scrolled right-thumb to left");
            // The leftIndex != rightIndex test stops the right index from passing the left one,
            // even when no trip day lies in the range.
            while (leftIndex != rightIndex && dayTimestamps[rightIndex] > normRight) {
                rightIndex--;
            }
        } else if (lastRightValue < normRight) {
            Logger.logSilent("DseStatsSection", "scrolled right-thumb to right");
            // Advances only while the next day is still within the thumb, so rightIndex ends on
            // the last trip day at or before normRight and never passes the array end.
            while (rightIndex != dayTimestamps.length - 1 &&
                normRight >= dayTimestamps[rightIndex + 1]) {
                rightIndex++;
            }
        }

        if (lastLeftValue < normLeft) {
            Logger.logSilent("DseStatsSection", "scrolled left-thumb to right");
            while (leftIndex != rightIndex && dayTimestamps[leftIndex] < normLeft) {
                leftIndex++;
            }
        } else if (lastLeftValue > normLeft) {
            Logger.logSilent("DseStatsSection", "scrolled left-thumb to left");
            // Steps back while the previous day is still within the thumb, stopping at index 0.
            while (leftIndex != 0 && dayTimestamps[leftIndex - 1] >= normLeft) {
                leftIndex--;
            }
        }
    }

    private long startOfDayMillis(long timestamp) {
        return startOfDay(new Date(timestamp)).getTime();
    }

    /**
     * Order matters: the sync must precede computeStats, and the last values are overwritten only
     * afterwards because the sync compares against them. When the range has no trips the indices
     * stay as they were.
     */
    private void updateRange(long left, long right) {
        hasData = hasTripsInRange(left, right);

        if (hasData) {
            syncThumbIndices(left, right);
            computeStats();
            showStats();
        } else {
            showNoData();
        }
        // Both stored values are start-of-day, so the next sync compares day against day.
        lastLeftValue = startOfDayMillis(left);
        lastRightValue = startOfDayMillis(right);
    }

    /**
     * Holds the thumb values of one change so that the deferred run uses those values.
     */
    private class ComputeRangeTask implements Runnable {

        long start;
        long end;

        ComputeRangeTask(long start, long end) {
            this.start = start;
            this.end = end;
        }

        @Override public void run() {
            updateRange(start, end);
        }
    }

    @Override public void onRangeValuesChanged(final RangeSeekBar bar, Number minValue,
        Number maxValue) {
        // The casts assume the bar reports Long values, matching the long bounds set in initRange;
        // any other Number type throws ClassCastException.
        long start = (Long) minValue;
        long end = (Long) maxValue;

        fromLabel.setText(formatRangeValue(start));
        toLabel.setText(formatRangeValue(end));
        // While dragging, only the labels follow the thumbs; statistics are recomputed once a
        // change arrives with isDragging false.
        if (rangeSeekBar.isDragging()) {
            return;
        }
        showProgress();

        ComputeRangeTask task = new ComputeRangeTask(start, end);
        // new Handler() binds to the calling thread's Looper, so updateRange runs later on this
        // same thread, after this callback returns.
        Handler handler = new Handler();
        handler.post(task);
    }

    /**
     * These section callbacks leave the range, statistics and charts unchanged.
     */
    @Override public void onSectionClosing() {

    }

    @Override public void onVisibilityChanged(boolean visible) {

    }

    @Override public void onReset() {

    }

    public void initRange(Bundle savedState) {
        // The bar spans from local midnight of the first trip's day to 23:59:59.999 of the last
        // trip's day, so trips must not be empty.
        TripSummary first = trips.get(leftIndex);
        TripSummary last = trips.get(trips.size() - 1);
        rangeSeekBar.setOnRangeSeekBarChangeListener(this);
        rangeSeekBar.setRangeValues(startOfDayMillis(first.startTime.getTime()),
            endOfDayMillis(last.startTime.getTime()));
        rangeSeekBar.setNotifyWhileDragging(true);

        // A fresh start puts the thumbs on the whole range; after recreation the saved thumb
        // values and indices are used instead.
        if (savedState == null) {
            lastLeftValue = startOfDayMillis((Long) rangeSeekBar.getAbsoluteMinValue());
            lastRightValue = endOfDayMillis((Long) rangeSeekBar.getAbsoluteMaxValue());
        } else {
            lastLeftValue = savedState.getLong("lastLeftValue");
            lastRightValue = savedState.getLong("lastRightValue");
        }
        fromLabel.setText(formatRangeValue(lastLeftValue));
        toLabel.setText(formatRangeValue(lastRightValue));

        // Groups trips by local day, keeping list order within each day.
        for (TripSummary trip : trips) {
            long day = startOfDay(trip.startTime).getTime();
            if (!tripsByDay.containsKey(day)) {
                tripsByDay.put(day, new LinkedList<TripSummary>());
            }
            tripsByDay.get(day).add(trip);
        }

        dayTimestamps = new long[tripsByDay.size()];

        if (savedState == null) {
            leftIndex = 0;
            rightIndex = tripsByDay.size() - 1;
        } else {
            leftIndex = savedState.getInt("leftIndex");
            rightIndex = savedState.getInt("rightIndex");
        }

        // HashMap key order is unspecified, so the keys are copied and sorted so that index order
        // matches day order.
        int i = 0;
        for (long t : tripsByDay.keySet()) {
            dayTimestamps[i++] = t;
        }
        Arrays.sort(dayTimestamps);
    }

    /**
     * returns the date corresponding to the ending moment of the current day
     */
    private Date endOfDay(Date timestamp) {
        // Uses the default time zone like startOfDay, giving the last millisecond of the local
        // day.
        Calendar userCalendar = Calendar.getInstance();
        userCalendar.setTime(timestamp);
        userCalendar.set(Calendar.HOUR_OF_DAY, 23);
        userCalendar.set(Calendar.MINUTE, 59);
        userCalendar.set(Calendar.SECOND, 59);
        userCalendar.set(Calendar.MILLISECOND, 999);
        return userCalendar.getTime();
    }

    private long endOfDayMillis(long timestamp) {
        return endOfDay(new Date(timestamp)).getTime();
    }

    private String formatRangeValue(Number value) {
        // value must be a Long; the long arguments at the call sites are autoboxed to Long.
        return BroadcastSender.formatDate(new Date((Long) value), DateFormatType.FORMATTER_3);
    }
}
