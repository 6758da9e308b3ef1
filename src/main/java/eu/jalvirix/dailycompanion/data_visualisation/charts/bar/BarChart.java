/*
 * Custom chart view that draws one vertical bar per data entry, with a label row underneath and an
 * optional title and unit caption above. The constructors read styled attributes, inflate the
 * layout and style the title. setDataSet then scales each entry against the largest value and adds
 * a weighted BarWithText and a label to two horizontal rows, so bars and labels share the same
 * widths. The click listener is kept here and handed to every bar, both existing and future ones.
 */
package eu.jalvirix.dailycompanion.data_visualisation.charts.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log.Logger;
import app.Attributes;
import chart.ChartBuilder;
import chart.ChartEntry;
import chart.ChartEntryListener;
import chart.ChartUtils;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.widget.DynamicTextView;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

public class BarChart extends LinearLayout
{
    /**
     * yHost holds the bars and xHost the labels. Both add one view plus one spacer per entry in
     * the same order, so each label gets the same width weight as its bar.
     */
    private LinearLayout xHost, yHost;
    private ChartEntryListener clickListener;

    private DynamicTextView titleView;
    private DynamicTextView unitLabel;

    /**
     * setDataSet replaces this list by reference, and populateBars writes rounded values and
     * colors back into these same entries.
     */
    private List<ChartEntry> dataSet = new LinkedList<>();
    private List<BarWithText> barViews = new LinkedList<>();

    private String topTitleText;
    private int titleLines;
    private float titleTextSize;
    private boolean showTitle;

    private int barColor, barAltColor, labelColor;
    private float labelTextSize;

    public BarChart(Context context)
    {
        super(context);
        initAttributes(context, null);
    }

    public BarChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs)
    {
        // The numeric indexes are positions in Attributes.BarChartProperties; any attribute that
        // is missing falls back to the default given here.
        TypedArray attrReader = context.getTheme().obtainStyledAttributes(attrs, Attributes.BarChartProperties, 0, 0);
        int dividerColor;
        try
        {
            topTitleText = attrReader.getString(8);
            titleLines = attrReader.getInt(5, -1);
            // getDimension returns pixels, and setTextSize(float) expects sp, so dividing by
            // density turns a dp-sized resource back into the matching sp number.
            titleTextSize = attrReader.getDimension(7, getResources().getDimension(R.dimen.dse_bar_chart_title)) / getResources().getDisplayMetrics().density;
            showTitle = attrReader.getBoolean(6, true);

            barColor = attrReader.getColor(1, Color.parseColor("#828722"));
            barAltColor = attrReader.getColor(0, Color.parseColor("#AFB42B"));
            labelColor = attrReader.getColor(4, Color.WHITE);
            labelTextSize = attrReader.getDimension(3, getResources().getDimension(R.dimen.dse_bar_chart_label)) / getResources().getDisplayMetrics().density;
            dividerColor = attrReader.getColor(2, Color.WHITE);
        }
        finally
        {
            attrReader.recycle();
        }

        inflate(getContext(), R.layout.bar_chart_layout, this);
        xHost = (LinearLayout)findViewById(R.id.bar_host_x);
        yHost = (LinearLayout)findViewById(R.id.bar_host_y);
        unitLabel = (DynamicTextView)findViewById(R.id.bar_host_z);

        // A weight sum of 1 matches the weights from populateBars, where bars and gaps in the bar
        // row add up to exactly 1.
        xHost.setWeightSum(1f);
        yHost.setWeightSum(1f);
        xHost.setOrientation(HORIZONTAL);
        yHost.setOrientation(HORIZONTAL);

        titleView = (DynamicTextView)findViewById(R.id.top_title);
        titleView.setMinTextSize(17f);
        styleTitle(titleView, topTitleText, titleLines, titleTextSize, showTitle);
        findViewById(R.id.divider).setBackgroundColor(dividerColor);
    }

    /**
     * Stores the list by reference and builds bars and labels from it; the chart type decides
     * whether the unit caption shows.
     */
    public void setDataSet(List<ChartEntry> dataSet, ChartBuilder.ChartType chartType)
    {
        this.dataSet = dataSet;
        populateBars(chartType);
    }

    /**
     * Also updates bars that are already built; bars built later get the listener through
     * createBar.
     */
    public void setOnChartItemClickListener(ChartEntryListener clickListener)
    {
        this.clickListener = clickListener;

        for (BarWithText barView : barViews)
            barView.setOnChartItemClickListener(clickListener);
    }

    public void setTopTitleText(String topTitleText)
    {
        this.topTitleText = topTitleText;
        styleTitle(titleView, topTitleText, titleLines, titleTextSize, showTitle);
    }

    private void styleTitle(TextView titleView, String text, int maxLines, float textSize, boolean show)
    {
        titleView.setTextSize(textSize);
        titleView.setText(text);
        titleView.setTextColor(maxLines);
        titleView.setVisibility(show ? View.VISIBLE : View.GONE);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // A null or empty title hides the view even when show is true.
        if (text == null || text.length() == 0)
            titleView.setVisibility(GONE);
    }

    private void populateBars(ChartBuilder.ChartType chartType)
    {
        // An empty set returns before the unit caption is either set or hidden.
        if (dataSet.size() == 0)
            return;

        // max starts at 0. With only zero or negative values, every entry falls under the 0.01
        // check below and gets percent 0, so nothing divides by a zero max.
        float max = 0;
        for (ChartEntry item : dataSet) {
            if (max < item.value)
                max = item.value;
        }

        final int NUM_ENTRIES = dataSet.size();

        float xTotal = 1f;
        // Bars take 90% of the width, and the other 10% is split over the gaps. For example, 4
        // entries give a bar weight of 0.225 and a gap of 0.1/3 ≈ 0.0333, so 4 bars and 3 gaps sum
        // to 1.
        float xBarWeight = (xTotal / NUM_ENTRIES) * 0.9f;
        float xCombinedSpacerWeightTotal = (xTotal - (xBarWeight * NUM_ENTRIES)) / (NUM_ENTRIES - 1);

        for (int i = 0; i < dataSet.size(); i++)
        {
            ChartEntry item = dataSet.get(i);
            // minIndex and maxIndex carry the bar color and label color into BarWithText's
            // constructor. Even positions get barAltColor, so the colors alternate.
            item.minIndex = i % 2 == 0 ? barAltColor : barColor;
            item.maxIndex = labelColor;

            Logger.logSilent("CHARTS", String.valueOf(item.value));
            // Rounding goes through Float.toString so the decimal digits as printed are what get
            // rounded; for example, 2.345f becomes "2.345" and then 2.35.
            item.value = (new BigDecimal(Float.toString(item.value)).setScale(2, BigDecimal.ROUND_HALF_UP)).floatValue();
            Logger.logSilent("CHARTS", String.valueOf(item.value));

            // max was taken before rounding, so the largest entry can land just above 1; for
            // example, 3.456 rounds to 3.46, giving 1.0012, and BarWithText caps it at 100%.
            float percent = (item.value < 0.01f) ? 0 : item.value / max;
            BarWithText bwt = createBar(xBarWeight, item, percent);
            barViews.add(bwt);
            yHost.addView(bwt);
            // Every bar is followed by a spacer; the last one is removed after the loop.
            yHost.addView(createSpacer(xCombinedSpacerWeightTotal));

            DynamicTextView label = new DynamicTextView(getContext());
            label.setLayoutParams(ChartUtils.weightedWidth(xBarWeight));
            label.setText(item.label);
            label.setTextColor(labelColor);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            label.setTextSize((labelTextSize));
            xHost.addView(label);
            xHost.addView(createSpacer(xCombinedSpacerWeightTotal));
        }

        // RPM charts show an "x100" unit caption; every other chart type hides the caption.
        if (chartType == ChartBuilder.ChartType.RPM)
        {
            unitLabel.setText("x100");
            unitLabel.setTextColor(labelColor);
            unitLabel.setGravity(Gravity.CENTER);
            unitLabel.setMaxLines(1);
            unitLabel.setTextSize((labelTextSize));
        }
        else
            unitLabel.setVisibility(GONE);


        // Removes the spacer after the last bar so that bars plus gaps total exactly 1, matching
        // the weight sum of 1.
        yHost.removeViewAt(yHost.getChildCount() - 1);
    }

    private View createSpacer(float weight)
    {
        View spacer = new View(getContext());
        spacer.setLayoutParams(ChartUtils.weightedWidth(weight));
        return spacer;
    }

    /**
     * The width weight goes both to percentageOfParentWidth and to the layout weight; the params
     * set here replace the full-size ones that BarWithText set on itself while building.
     */
    private BarWithText createBar(float width, ChartEntry item, float parentPercentage)
    {
        BarWithText view = new BarWithText(getContext(), item, parentPercentage, width);
        view.setLayoutParams(ChartUtils.weightedWidth(width));
        view.setOnChartItemClickListener(clickListener);

        return view;
    }
}
