/*
 * One bar column of the chart: a vertical stack with a weight sum of 100, holding from the top a
 * spacer, the label, a small gap and the bar, so the bar grows up from the bottom with its label
 * just above it. BarChart uses the entry constructor, which takes the colors from the entry's
 * minIndex and maxIndex and the label from percentText. The XML constructors read the same values
 * from styled attributes instead. A click on the bar passes the entry to the listener that is set
 * at that moment.
 */
package eu.jalvirix.dailycompanion.data_visualisation.charts.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import app.Attributes;
import chart.ChartEntry;
import chart.ChartEntryListener;
import chart.ChartUtils;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.widget.DynamicTextView;

public class BarWithText extends RelativeLayout
{
    private ChartEntry item;

    private int barColor, textColor = Color.WHITE;
    private String label;
    /**
     * Field initializers run after super(), so getResources already works here; the density
     * division gives the same sp conversion as BarChart.
     */
    private float barPercentage = 0, percentageOfParentWidth = 0, labelTextSize = getResources().getDimension(R.dimen.dse_bar_chart_label) / getResources().getDisplayMetrics().density;

    private ChartEntryListener itemClickListener;

    public BarWithText(Context context)
    {
        super(context);
    }

    public BarWithText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public BarWithText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * barPercentage arrives as a fraction from 0 to 1. It is scaled to 0–100 and capped at 100, so
     * 0.5 becomes 50 and 1.0012 becomes 100.
     */
    public BarWithText(Context context, ChartEntry item, float barPercentage, float percentageOfParentWidth)
    {
        super(context);

        this.item = item;
        barColor = item.minIndex;
        textColor = item.maxIndex;
        label = item.percentText;
        this.barPercentage = barPercentage * 100;

        if (this.barPercentage > 100)
            this.barPercentage = 100;

        this.percentageOfParentWidth = percentageOfParentWidth;

        buildLayout();
    }

    public float getPercentageOfParentWidth()
    {
        return percentageOfParentWidth;
    }

    public void setOnChartItemClickListener(ChartEntryListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    private void readAttributes(Context context, AttributeSet attrs)
    {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, Attributes.BarWithTextProperties, 0, 0);
        try
        {
            barColor = attributes.getColor(0, Color.GREEN);
            textColor = attributes.getColor(2, Color.RED);

            label = attributes.getString(4);
            labelTextSize = attributes.getDimension(3, getResources().getDimension(R.dimen.dse_bar_chart_label)) / getResources().getDisplayMetrics().density;

            // Read from attributes, the percentage is already on the 0–100 scale, and it defaults
            // to a full bar.
            barPercentage = attributes.getFloat(1, 100);
        }
        finally
        {
            attributes.recycle();
        }

        buildLayout();
    }

    private void buildLayout()
    {
        BarWithText.LayoutParams layoutParams = new BarWithText.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);

        LinearLayout container = new LinearLayout(getContext());
        // A weight sum of 100 lets each child's weight act as a percentage of the column height.
        container.setWeightSum(100f);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addBarViews(container);
        addView(container);
    }

    private void addBarViews(LinearLayout container)
    {
        float barHeight = 15;
        float barSpacerHeight = 3;

        // The bar uses at most 82% of the height, leaving 15 for the label and 3 for the gap. For
        // example, 50 becomes 41.
        barPercentage = percentOf(barPercentage, 82);

        // The top spacer fills whatever is left: 100 − 41 − 15 − 3 = 41 for a half bar, and 0 for
        // a full bar.
        float barSpacerPercentage = 100 - barPercentage - barHeight - barSpacerHeight;
        container.addView(createSpacer(barSpacerPercentage));

        TextView label = createLabel(barHeight);
        label.setGravity(Gravity.CENTER);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setMaxLines(1);
        container.addView(label);

        container.addView(createSpacer(barSpacerHeight));

        View bar = createBarView(barPercentage);
        bar.setBackground(ChartUtils.roundedBackground(barColor, 15));
        bar.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is read at click time, so a listener set after the bar was built
                // still receives the entry.
                if (itemClickListener != null)
                    itemClickListener.onEntryChanged(item);
            }
        });
        container.addView(bar);
    }

    /**
     * Returns percent percent of value; for example, percentOf(50, 82) gives 41.
     */
    private float percentOf(float value, float percent)
    {
        return (value) * (percent / 100);
    }

    private View createBarView(float barPercentage)
    {
        View view = new View(getContext());
        view.setLayoutParams(ChartUtils.weightedHeight(barPercentage));

        return view;
    }

    private Space createSpacer(float weight)
    {
        Space space = new Space(getContext());
        space.setLayoutParams(ChartUtils.weightedHeight(weight));

        return space;
    }

    private TextView createLabel(float weight)
    {
        TextView text = new DynamicTextView(getContext());
        text.setLayoutParams(ChartUtils.weightedHeight(weight));
        text.setText(label);
        text.setTextColor(textColor);
        text.setTextSize((labelTextSize));

        return text;
    }
}
