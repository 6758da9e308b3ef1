/*
 * Builds a three-page ViewPager for one TripSummary. Page 0 shows the star rating, the scores and
 * the trip facts. Page 1 shows the good and bad maneuver lists. Page 2 shows statistics charts
 * built from tripStatistics. instantiateItem inflates a fresh layout for each page, binds it, adds
 * it to the container and returns the view itself as the page key; isViewFromObject and
 * destroyItem depend on that identity. Views on the first two pages are tagged with BadgeInfo
 * objects built from help string and integer resources, and every page is tagged with its number
 * through HelpOverlay.
 */
package eu.jalvirix.dailycompanion.sections.tripscore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import chart.ChartBuilder;
import app.drive.data.BadgeInfo;
import app.drive.data.TripSummary;
import app.drive.data.TripStatisticsSummary;
import app.help.HelpOverlay;
import app.storage.Pair2;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.data_visualisation.isomaps.GridMap;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class TripDetailPagerAdapter extends PagerAdapter
{
    /**
     * The single trip that all pages show; it is fixed for the adapter's lifetime.
     */
    private TripSummary tripData;
    private Context context;

    public TripDetailPagerAdapter(Context context, TripSummary tripData)
    {
        this.tripData = tripData;
        this.context = context;
    }

    private void bindTripDetails(View view)
    {
        Resources res = context.getResources();
        View starContainer = view.findViewById(R.id.dseStarScoreContainer);
        int ecoScore = tripData.ecoScore;
        // Example: ecoScore 0 gives 0 stars, 15 gives 1, 55 gives 3, 75 gives 4, and 81 or more
        // gives 5.
        int stars = ecoScore == 0 ? 0 : ecoScore < 21 ? 1 : ecoScore < 41 ? 2 : ecoScore < 61 ? 3 : ecoScore < 81 ? 4 : 5;

        // Star views are resolved by name at runtime, so the layout needs ids dseTripDetailStar1
        // to dseTripDetailStar5. Stars are only ever switched on, which works because each page is
        // freshly inflated.
        for (int i = 0; i < stars; i++)
        {
            String formatedId = String.format(Locale.US, "dseTripDetailStar%d", (i + 1));
            int id = res.getIdentifier(formatedId, "id", context.getPackageName());
            View star = starContainer.findViewById(id);
            star.setActivated(true);
        }

        starContainer.setTag(new BadgeInfo(R.string.help_dse_details_star_rating, 0, false, res.getInteger(R.integer.help_dse_details_star_rating)));

        TextView tv = view.findViewById(R.id.scoreTv);
        tv.setText(Integer.toString(tripData.ecoScore));
        tv.setTag(new BadgeInfo(R.string.help_dse_details_eco_score, 0, false, res.getInteger(R.integer.help_dse_details_score_tv)));

        View scoresContainer = view.findViewById(R.id.dseScoresContainer);

        TextView scoreTv = scoresContainer.findViewById(R.id.scoreAccelerationTv);
        int acceleration = tripData.accelerationScore;
        // A score of zero or below shows "---" instead of a number.
        scoreTv.setText(acceleration > 0.0 ? Integer.toString(acceleration) : "---");
        scoreTv.setTag(new BadgeInfo(R.string.help_dse_details_accel, R.string.help_dse_details_accel_desc, true, res.getInteger(R.integer.help_dse_details_accel_score)));

        scoreTv = scoresContainer.findViewById(R.id.scoreDecelerationTv);
        int decelaration = tripData.decelerationScore;
        scoreTv.setText(decelaration > 0.0 ? Integer.toString(decelaration) : "---");
        scoreTv.setTag(new BadgeInfo(R.string.help_dse_details_decel_score, R.string.help_dse_decel_score_desc, true, res.getInteger(R.integer.help_dse_details_decel_score)));

        scoreTv = scoresContainer.findViewById(R.id.scoreEngineUseTv);
        int engineUse = tripData.engineUseScore;
        scoreTv.setText(engineUse > 0.0 ? Integer.toString(engineUse) : "---");
        scoreTv.setTag(new BadgeInfo(R.string.help_dse_details_engine, R.string.help_dse_details_engine_desc, true, res.getInteger(R.integer.help_dse_details_engine_use)));

        View tripDetails = view.findViewById(R.id.tripDetails);

        TextView startDateTv = tripDetails.findViewById(R.id.tripDetailStartLabel);
        startDateTv.setText(String.format("%s: %s", res.getString(R.string.dse_trip_detail_start), tripData.startDateText));

        TextView endDateTv = tripDetails.findViewById(R.id.tripDetailEndLabel);
        endDateTv.setText(String.format("%s: %s", res.getString(R.string.dse_trip_detail_end), tripData.endDateText));

        String distanceUnit = res.getString(R.string.ext_dash_unit_distance);
        TextView basedOnTv = tripDetails.findViewById(R.id.tripDetailBasedOnLabel);

        // Converts evaluatedMeters to kilometres with one decimal in the default locale, e.g.
        // 12345 m gives 12.3.
        basedOnTv.setText(String.format("%s: %.1f %s - %s ",
                res.getString(R.string.dse_trip_detail_ev_based_on),
                (tripData.evaluatedMeters / 1000.0), distanceUnit, tripData.durationText));

        // CNG trips use kilograms; other trips use the localized volume unit.
        String volUnit = tripData.isCng() ? "kg" : res.getString(R.string.ext_dash_unit_volume);

        // Locale.US keeps a decimal point here regardless of device locale, e.g. 7.46 gives "7.5".
        String consumptionAmount = String.format(Locale.US,"%.1f", tripData.averageFuel);

        ((TextView)tripDetails.findViewById(R.id.tripDetailConsumptionLabel)).setText(String.format("%s: %s %s/%s",
                res.getString(R.string.dse_trip_detail_overall_consumption), consumptionAmount, volUnit, String.format("100%s", distanceUnit)));

        // A negative average fuel value hides the label with INVISIBLE, so it still takes up its
        // space.
        if (tripData.averageFuel < 0.0)
            tripDetails.findViewById(R.id.tripDetailConsumptionLabel).setVisibility(View.INVISIBLE);
    }

    private void bindManeuvers(View view)
    {
        // One width is used for both lists, so the good and bad labels line up in the same column.
        int labelWidth = Math.max(measureLabelWidth(context, tripData.goodEvents), measureLabelWidth(context, tripData.badEvents));
        View goodCont = view.findViewById(R.id.goodManeuverList);

        ImageView img = goodCont.findViewById(R.id.maneuverIcon);
        // Only the good list's icon is set here; the bad list keeps the icon from its layout.
        img.setImageResource(R.drawable.dse_good_maneuver);

        ListView lv = goodCont.findViewById(R.id.maneuverList);

        // An empty list shows the empty label and collapses the ListView with GONE.
        if (tripData.goodEvents.size() > 0)
            lv.setAdapter(new ManeuverAdapter(context, tripData.goodEvents, labelWidth));
        else
        {
            goodCont.findViewById(R.id.maneuverListEmptyLabel).setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        }

        View badCont = view.findViewById(R.id.badManeuverList);

        lv = badCont.findViewById(R.id.maneuverList);

        if (tripData.badEvents.size() > 0)
            lv.setAdapter(new ManeuverAdapter(context, tripData.badEvents, labelWidth));
        else
        {
            badCont.findViewById(R.id.maneuverListEmptyLabel).setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the longest label by character count, not drawn width; on a tie, the first one wins
     * because the comparison is strict. It then measures that label at the maneuver text size and
     * adds 10 pixels of padding.
     */
    private static int measureLabelWidth(Context context, List<Pair2<String, String>> items)
    {
        int maxLength = 0;
        String maxLengthItem = "";

        for (int i = 0; i < items.size(); i++)
        {
            String item = items.get(i).first;

            if (item.length() > maxLength)
            {
                maxLength = item.length();
                maxLengthItem = item;
            }
        }

        // The dimension is read in pixels so that the Paint text size matches the rendered labels.
        int strSize = context.getResources().getDimensionPixelSize(R.dimen.dse_trip_detail_maneuver_txt_label);
        Paint p = new Paint();
        p.setTextSize(strSize);

        return ((int)p.measureText(maxLengthItem)) + 10;
    }

    @Override
    public int getCount()
    {
        // The count is fixed; any position above 1 falls through to the charts page.
        return 3;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Pages are keyed by their own root view, as returned from instantiateItem.
        return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast requires each page root to be a ViewGroup.
        container.removeView((ViewGroup) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        LayoutInflater li = LayoutInflater.from(context);
        View view;

        switch (position)
        {
            case 0:
            {
                view = li.inflate(R.layout.dse_trip_detail, container, false);
                bindTripDetails(view);
                container.addView(view);
                break;
            }

            case 1:
            {
                view = li.inflate(R.layout.dse_trip_score_detail, container, false);
                bindManeuvers(view);
                container.addView(view);
                break;
            }

            default:
            {
                view = li.inflate(R.layout.dse_trip_score_charts, container, false);
                View statisticsContainer = view.findViewById(R.id.dse_statisticsContainer);

                // The statistics container may be absent; when present, its height is 0 and the
                // weight sets its share: 76 in landscape, 84 on a tablet in portrait, 86
                // otherwise.
                if (statisticsContainer != null)
                {
                    boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
                    float ratio = context.getResources().getBoolean(R.bool.landscape) ? 76.0f : isTablet ? 84 : 86;

                    statisticsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, ratio));
                }

                LinearLayout scrollContainer = view.findViewById(R.id.top_linear_layout);

                TextView tripDistanceTextView = view.findViewById(R.id.trip_distance_value);
                TextView consumptionTextView = view.findViewById(R.id.consumption_value);
                TextView averageSpeedTextView = view.findViewById(R.id.average_speed_value);
                TextView fuelConsumptionLabel = view.findViewById(R.id.fuelConsumptionLabel);
                View rangeSeekBarContainer = view.findViewById(R.id.rangeSeekBarContainer);
                View gpsMsg = view.findViewById(R.id.no_gps_label);
                // The range seek bar is always hidden on this page.
                rangeSeekBarContainer.setVisibility(View.GONE);

                TripStatisticsSummary tripStatistics = tripData.tripStatistics;

                if (tripStatistics.isCng())
                    fuelConsumptionLabel.setText(context.getText(R.string.dse_fuel_stats_cng));
                else
                    fuelConsumptionLabel.setText(context.getText(R.string.dse_fuel_stats_diesel));

                // "#.#" shows at most one decimal and drops a zero fraction, e.g. 12.0 gives "12"
                // and 12.34 gives "12.3"; values of zero or below show "---".
                DecimalFormat df = new DecimalFormat("#.#");
                tripDistanceTextView.setText(tripData.getDistanceKm() > 0.0 ?
                        df.format(tripData.getDistanceKm()) : "---");

                consumptionTextView.setText(tripStatistics.roundedAverageFuelConsumption() > 0.0 ?
                        df.format(tripStatistics.roundedAverageFuelConsumption()) : "---");

                averageSpeedTextView.setText(tripStatistics.roundedAverageSpeed() > 0.0 ? df.format(tripStatistics.roundedAverageSpeed()) : "---");

                // With no class data at all, the no-GPS message shows and no chart is added.
                if (tripStatistics.hasAnyClass())
                {
                    gpsMsg.setVisibility(View.GONE);

                    // Charts are appended to the scroll container in this fixed order, which is
                    // their on-screen order; each is added only if its data is present.
                    ChartBuilder chartBuilder = new ChartBuilder(context);

                    if (tripStatistics.hasSpeedClass())
                        scrollContainer.addView(chartBuilder.buildChart(ChartBuilder.ChartType.SPEED, tripStatistics.speedClassList));

                    if (tripStatistics.hasEngineStatus())
                        scrollContainer.addView(chartBuilder.buildChart(ChartBuilder.ChartType.ENGINE_MODE, tripStatistics.engineStatusList));

                    if (tripStatistics.hasTorqueClass())
                        scrollContainer.addView(chartBuilder.buildChart(ChartBuilder.ChartType.ENGINE_LOAD, tripStatistics.torqueClassList));

                    if (tripStatistics.hasFuelConsumptionClass())
                    {
                        // The fuel chart type follows the CNG flag, and this is the only chart
                        // built with the extra true argument.
                        ChartBuilder.ChartType chartType = tripStatistics.isCng() ? ChartBuilder.ChartType.FUEL_CONSUMPTION_CNG : ChartBuilder.ChartType.FUEL_CONSUMPTION_DIESEL;
                        scrollContainer.addView(chartBuilder.buildChart(chartType, tripStatistics.fuelConsumptionClassList, true));
                    }

                    if (tripStatistics.hasEcoModeClass())
                        scrollContainer.addView(chartBuilder.buildChart(ChartBuilder.ChartType.ECO_MODE, tripStatistics.ecoModeClassList));

                    if (tripStatistics.hasGearClass())
                        scrollContainer.addView(chartBuilder.buildChart(ChartBuilder.ChartType.GEAR, tripStatistics.gearClassList));

                    if (tripStatistics.hasGsiClass())
                        scrollContainer.addView(chartBuilder.buildChart(ChartBuilder.ChartType.GSI, tripStatistics.gsiClassList));

                    if (tripStatistics.hasRpmClass())
                        scrollContainer.addView(chartBuilder.buildChart(ChartBuilder.ChartType.RPM, tripStatistics.rpmClassList));

                    // The fuel usage map is drawn as a GridMap and always comes last.
                    if (tripStatistics.hasFuelUsage())
                    {
                        GridMap gridMap = new GridMap(context);
                        gridMap.setMatrix(tripStatistics.fuelUsageMap);
                        scrollContainer.addView(gridMap);
                    }
                }
                else
                    gpsMsg.setVisibility(View.VISIBLE);

                container.addView(view);
                break;
            }
        }

        // This runs after the switch, so every page, whichever branch built it, gets its page
        // number tag.
        HelpOverlay.tagPageNumber(view, position);

        return view;
    }

    private static class ManeuverAdapter extends ArrayAdapter<Pair2<String, String>>
    {
        private int labelWidth;

        ManeuverAdapter(Context context, List<Pair2<String, String>> list, int labelWidth)
        {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, list);
            this.labelWidth = labelWidth;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            // In each pair, first is the label text and second is the score text.
            Pair2<String, String> p = getItem(position);
            TextView label;
            TextView score;

            if (convertView == null)
            {
                LayoutInflater li = LayoutInflater.from(getContext());
                convertView = li.inflate(R.layout.list_dse_trip_detail_maneuver_item, parent, false);

                label = convertView.findViewById(R.id.maneuverLabel);

                // Cap the label width at 80% of the list width
                if (labelWidth < (parent.getWidth() * 0.8))
                    label.setWidth(labelWidth);
                else
                    label.setWidth((int)(parent.getWidth() * 0.8));
            }
            else
                label = convertView.findViewById(R.id.maneuverLabel);

            label.setText(p.first);
            score = convertView.findViewById(R.id.maneuverScore);
            score.setText(p.second);

            return convertView;
        }
    }
}
