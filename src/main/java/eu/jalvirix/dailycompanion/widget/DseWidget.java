/*
 * Shows a DSE score as a gauge plus an inflated layout that holds a numeric label, a fixed top
 * icon and a trend icon. updateScore is the entry point: it pushes the value to both the label and
 * the gauge, then shows either the trend arrow or, for an invalid score, a suspended icon.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvera.businessup.R;

import app.Attributes;
import app.drive.data.DseScore;
import app.log.Logger;
import bosch.dse.realtime.ScoreTrend;

public class DseWidget extends DailyGaugeWidget
{
    private int topIconRes;
    public ImageView bottomIcon;
    /**
     * The last trend shown; setDseTrend compares against it to skip redundant icon updates.
     */
    private ScoreTrend trend;
    private TextView valueText;
    private double propertyValue;

    public void setDseTrend(final ScoreTrend trend)
    {
        if(this.trend == trend)
            return;

        // POSITIVE and NEGATIVE map to arrows; any other trend passes resource 0, which shows no
        // arrow.
        int iconResourceId = 0;
        if(trend == ScoreTrend.POSITIVE)
            iconResourceId = R.drawable.ic_dse_trend_up;
        else if(trend == ScoreTrend.NEGATIVE)
            iconResourceId = R.drawable.ic_dse_trend_down;

        this.trend = trend;
        bottomIcon.setImageResource(iconResourceId);
    }

    public void setPropertyValue(final double value)
    {
        propertyValue = value;
        // The label is updated through post, and the runnable reads the propertyValue field when
        // it runs, so the latest value wins. Values outside 0..100 show "---", and 87.9 shows
        // "87".
        valueText.post(new Runnable()
        {
            @Override
            public void run()
            {
                String formattedValue = "---";
                if(propertyValue >= 0 && propertyValue <= 100)
                    formattedValue = Long.toString((long) propertyValue);
                valueText.setText(formattedValue);
            }
        });

        // Only values above 100 become -1 for the gauge; negative values pass through unchanged.
        double clampedValue = value;
        if(clampedValue > 100)
            clampedValue = -1;

        setGaugeValue(clampedValue, 2);
    }

    public DseWidget(Context context)
    {
        super(context);
        readStyleAttributes(null);
    }

    /**
     * Every constructor calls this; with DseWidget(Context) attrs is null and no top icon is set.
     */
    private void readStyleAttributes(AttributeSet attrs)
    {
        if(attrs != null)
        {
            Context context = getContext();
            TypedArray typedArray = context.obtainStyledAttributes(attrs, Attributes.DSEPropertyWidget, 0, 0);
            // Falls back to the reset drawable when the attribute is absent.
            topIconRes = typedArray.getResourceId(1, R.drawable.btn_ext_dash_widget_reset);

            typedArray.recycle();
        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout as children, so the lookups below
        // find the views.
        View v = inflater.inflate(R.layout.dse_property_layout, this);
        valueText = v.findViewById(R.id.valueText);
        bottomIcon = v.findViewById(R.id.bottomIcon);
        ImageView topIcon = v.findViewById(R.id.topIcon);
        topIcon.setImageResource(topIconRes);
    }

    public DseWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readStyleAttributes(attrs);
    }

    public DseWidget(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readStyleAttributes(attrs);
    }

    public void updateScore(DseScore score)
    {
        Logger.logSilent(this, "Updating dse score: " + score);
        setPropertyValue(score.value);
        valueText.setEnabled(score.valid);
        if (score.valid)
            setDseTrend(score.trend);
        else
        {
            // Clearing trend makes the next valid score set the arrow again, instead of returning
            // early on an unchanged trend.
            trend = null;
            bottomIcon.setImageResource(R.drawable.ic_dse_suspended_index);
        }
    }
}
