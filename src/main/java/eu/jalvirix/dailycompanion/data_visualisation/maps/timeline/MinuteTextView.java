/*
 * Draws one timeline tick: a text label above a coloured vertical line. The label, width and
 * colour come either from constructor arguments or from the MinuteTextView styled attributes.
 * Label text and line colour are applied as soon as the views are inflated. Sizes wait for the
 * first layout pass because they reuse measured heights.
 */
package eu.jalvirix.dailycompanion.data_visualisation.maps.timeline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.Attributes;

import com.dorvera.businessup.R;

public class MinuteTextView extends LinearLayout {
    private String label;
    private int lineWidth;
    private int lineColor;

    private TextView labelView;
    private LinearLayout verticalLine;
    private View verticalLineColorView;
    private View spaceBefore;

    public MinuteTextView(Context context) {
        super(context);
    }

    public MinuteTextView(Context context, String label, int lineWidth, int lineColor) {
        super(context);
        this.label = label;
        this.lineWidth = lineWidth;
        this.lineColor = lineColor;
        setupViews();
    }

    /**
     * Reads the label, the line colour (red when unset) and the line width (0 when unset,
     * truncated to whole pixels) by index. The fields must be filled before setupViews, which
     * reads them.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                Attributes.MinuteTextView,
                0, 0);

        try {
            label = a.getString(0);
            lineColor = a.getColor(1, Color.RED);
            lineWidth = (int) a.getDimension(2, 0);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }

        setupViews();
    }

    public MinuteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public MinuteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    private void setupViews() {
        inflate(getContext(), R.layout.minutes_text_view_layout, this);
        labelView = findViewById(R.id.minute_label);
        verticalLine = findViewById(R.id.vertical_line);
        verticalLineColorView = findViewById(R.id.vertical_line_color_view);
        spaceBefore = findViewById(R.id.space_before);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the resize runs once; changing layout params triggers another
                // layout that would otherwise call this again.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LayoutParams lineParams = new LayoutParams(lineWidth, verticalLine.getHeight());
                verticalLine.setLayoutParams(lineParams);

                // The label is stretched to this view's full width and given the height of the
                // space placeholder.
                LayoutParams labelParams = new LayoutParams(getWidth(), spaceBefore.getHeight());
                labelView.setLayoutParams(labelParams);
            }
        });
        labelView.setText(label);
        verticalLineColorView.setBackgroundColor(lineColor);
    }
}
