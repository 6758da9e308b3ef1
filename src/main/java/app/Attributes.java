/*
 * Publishes each generated styleable index array from R under a public constant of the same name,
 * so widget code reads attributes through this class instead of R; it holds no other state and
 * cannot be instantiated.
 */
package app;

import com.dorvera.businessup.R;

/**
 * The attribute arrays the widgets read by index, declared in res/values/attrs.xml in that order.
 */
public final class Attributes {

    /**
     * Each constant refers to the very array object in R, so an index into it follows that
     * styleable's attribute order.
     */
    public static final int[] AxisView = R.styleable.AxisView;
    public static final int[] BarChartProperties = R.styleable.BarChartProperties;
    public static final int[] BarWithTextProperties = R.styleable.BarWithTextProperties;
    public static final int[] BeehiveLayout = R.styleable.BeehiveLayout;
    public static final int[] CountLabelImageView = R.styleable.CountLabelImageView;
    public static final int[] DSEPropertyWidget = R.styleable.DSEPropertyWidget;
    public static final int[] DialPadButtonWidgetProperties = R.styleable.DialPadButtonWidgetProperties;
    public static final int[] DialPadWidgetProperties = R.styleable.DialPadWidgetProperties;
    public static final int[] DynamicTextView = R.styleable.DynamicTextView;
    public static final int[] ExtDashboardContainer = R.styleable.ExtDashboardContainer;
    public static final int[] MinuteTextView = R.styleable.MinuteTextView;
    public static final int[] ScalableImageButton = R.styleable.ScalableImageButton;
    public static final int[] TimelineView = R.styleable.TimelineView;
    public static final int[] verticaltextview = R.styleable.verticaltextview;

    private Attributes() {
    }
}
