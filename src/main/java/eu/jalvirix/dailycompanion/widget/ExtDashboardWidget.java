/*
 * Shows one dashboard property as a vertical stack of name, value and unit text, either in a big
 * layout where the value and unit sit inside a gauge or in a small three-row layout. setProperty
 * binds a DseConstants entry, configures the gauge or the view whose activated state shows
 * thresholds, and registers the widget with the ExtDashboardManager singleton. The manager is also
 * told on attach and on detach. setPropertyValue formats incoming values into the value text and,
 * for gauge properties, either drives the gauge or toggles activeView against the first threshold.
 * Child view state is saved inside this view's own saved state.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.legacy.widget.Space;

import app.drive.data.DseConstants;
import app.storage.TypefaceCache;
import app.log.Logger;
import savedstate.SparseSavedState;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.sections.vehicle.ExtDashboardManager;

public class ExtDashboardWidget extends LinearLayout{

    /**
     * True while detached from a window; setPropertyValue and setPropertyVinValue then return
     * early.
     */
    private boolean isDetached;
    /**
     * Set by the container just before removeView and passed to the manager on detach.
     */
    private boolean removedByUser;

    private int layoutType;                                     // 1 builds the big layout, 0 the small one

    /**
     * The view whose selected and activated states reflect the property: the gauge in the big
     * layout, this widget in the small one. It is null until setProperty runs.
     */
    private View       activeView;

    private DailyGaugeWidget gaugeView;
    private TextView         unitView;
    private TextView         nameView;
    private TextView         valueView;

    private DseConstants property;

    private ExtDashboardManager vehicleStore;

    /**
     * layoutType must be set before initViews, which picks the layout from it; this constructor
     * gives the big layout.
     */
    public ExtDashboardWidget(Context context) {
        super(context);
        layoutType = 1;
        initViews();
    }

    /**
     * layoutType keeps its default of 0 here, so widgets built from attributes get the small
     * layout.
     */
    public ExtDashboardWidget(Context context, AttributeSet attrs){
        super(context,attrs);
        initViews();
    }

    public ExtDashboardWidget(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        initViews();
    }

    public ExtDashboardWidget(Context context, int layoutType) {
        super(context);
        this.layoutType = layoutType;
        initViews();
    }

    /**
     * The name goes on top, then the gauge, with heights weighted 1.3 to 6. Text sizes read in
     * pixels are divided by density because setTextSize(float) takes sp units.
     */
    private void buildBigLayout(){
        setGravity(Gravity.CENTER_HORIZONTAL);
        
        Context context = getContext();
        float density = getResources().getDisplayMetrics().density;
        int white     = ContextCompat.getColor( context, android.R.color.white );

        nameView = new DynamicTextView(context);
        nameView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.3f));
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextColor(white);
        nameView.setTextSize(getResources().getDimension(R.dimen.ext_dash_big_widget_name_txt_size) / density);
        nameView.setTypeface(TypefaceCache.getTypefaceByStyle(2), 0);

        gaugeView = new DailyGaugeWidget(context);
        gaugeView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6f));
        gaugeView.setGaugeStyle(1);
        gaugeView.setOrientation(1);

        int padding = (int)getResources().getDimension(R.dimen.ext_dash_big_widget_h_padding);
        gaugeView.setPadding(padding, 0, padding, 0);

        valueView = new DynamicTextView(context);
        valueView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 8f));
        valueView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        valueView.setTextColor(white);
        valueView.setTextSize(getResources().getDimensionPixelSize(R.dimen.ext_dash_big_widget_val_txt_size) / density);
        valueView.setTypeface(TypefaceCache.getTypefaceByStyle(1), 0);
        // Value and unit become children of the gauge, with LinearLayout weights of 8 and 5.
        gaugeView.addView(valueView);

        unitView = new TextView(context);
        unitView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 5.0f));
        unitView.setGravity(Gravity.CENTER_HORIZONTAL);
        unitView.setTextColor(white);
        unitView.setTextSize(getResources().getDimension(R.dimen.ext_dash_big_widget_unit_txt_size) / density);
        unitView.setTypeface(TypefaceCache.getTypefaceByStyle(0), 0);
        gaugeView.addView(unitView);

        addView(nameView);
        addView(gaugeView);
    }

    /**
     * Three rows weighted 1.5, 2.0 and 1.3: the name and the value each sit between 0.1-weight
     * spacers, and the unit spans the full width. Only this layout sets a background drawable.
     */
    private void buildSmallLayout(){
        setBackgroundResource(R.drawable.ext_dash_small_widget_bg);

        Context context = getContext();
        float density   = getResources().getDisplayMetrics().density;
        int white       = ContextCompat.getColor( context, android.R.color.white );

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0,1.5f));

        Space space = new Space(context);
        space.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,0.1f));
        container.addView(space);

        nameView = new DynamicTextView(context);
        nameView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.8f));
        nameView.setPadding(10,0,10,0);
        nameView.setGravity(Gravity.CENTER);
        nameView.setIncludeFontPadding(false);
        nameView.setTextColor(white);
        nameView.setTextSize(getResources().getDimension(R.dimen.ext_dash_small_widget_name_txt_size) / density);
        nameView.setTypeface(TypefaceCache.getTypefaceByStyle(2), 0);
        container.addView(nameView);

        space = new Space(context);
        space.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,0.1f));
        container.addView(space);

        addView(container);


        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0,2.0f));

        space = new Space(context);
        space.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,0.1f));
        container.addView(space);

        valueView = new DynamicTextView(context);
        valueView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        valueView.setGravity(Gravity.CENTER);
        valueView.setTextColor(white);
        valueView.setTextSize(getResources().getDimension(R.dimen.ext_dash_small_widget_val_txt_size) / density);
        valueView.setTypeface(TypefaceCache.getTypefaceByStyle(1), 0);
        container.addView(valueView);

        space = new Space(context);
        space.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,0.1f));
        container.addView(space);

        addView(container);


        unitView = new TextView(context);
        unitView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0,1.3f));
        unitView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        unitView.setTextColor(white);
        unitView.setTextSize(getResources().getDimension(R.dimen.ext_dash_small_widget_unit_txt_size) / density);
        unitView.setTypeface(TypefaceCache.getTypefaceByStyle(2), 0);
        addView(unitView);
    }

    public DseConstants getProperty() {
        return property;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // vehicleStore is set in initViews, so the manager can be asked for a refresh as soon as
        // the widget is attached.
        isDetached = false;
        vehicleStore.refreshWidget(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // isDetached is set first so value updates stop. The manager receives removedByUser, which
        // is true only once the container's removeWidget has set it.
        isDetached = true;
        vehicleStore.removeWidget(this,removedByUser);
        super.onDetachedFromWindow();
    }

    /**
     * Expects the SparseSavedState built by onSaveInstanceState; the cast fails for any other
     * state. Children restore from the array kept inside it.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SparseSavedState savedState = (SparseSavedState) state;

        super.onRestoreInstanceState(savedState.getSuperState());

        for(int index = 0; index < getChildCount(); ++index) {
            View child = getChildAt(index);
            child.restoreHierarchyState(savedState.sparseArray);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Each child writes its hierarchy state into a fresh SparseArray stored in this view's own
        // saved state.
        Parcelable superState = super.onSaveInstanceState();
        SparseSavedState savedState = new SparseSavedState(superState);
        savedState.sparseArray = new SparseArray<>();

        for(int index = 0; index < getChildCount(); ++index) {
            View child = getChildAt(index);
            child.saveHierarchyState(savedState.sparseArray);
        }

        return savedState;
    }

    /**
     * Together with dispatchSaveInstanceState, this limits the framework's walk to this view
     * alone, so children are saved and restored only through the array in SparseSavedState.
     */
    @Override
    protected void dispatchRestoreInstanceState(@NonNull SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(@NonNull SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    /**
     * Expects a non-null property, since its name is read at once. The old activeView flags are
     * cleared first so they do not carry over, and the widget registers with the manager last,
     * after its views are configured.
     */
    public void setProperty(DseConstants property) {
        this.property = property;

        clearActiveView();

        nameView.setText(property.getName());

        // A unit that matches ext_dash_no_unit, ignoring case, leaves unitView's text and
        // visibility untouched.
        if(!TextUtils.isEmpty(property.getUnit())){
            if(!property.getUnit().equalsIgnoreCase(getResources().getString(R.string.ext_dash_no_unit))){
                unitView.setText(property.getUnit());
            }
        }
        else{
            // With no unit, unitView becomes GONE and the value is realigned: fully centered in
            // the big layout, top-aligned in the small one.
            valueView.setGravity(layoutType == 1 ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            unitView.setVisibility(View.GONE);
        }

        DseConstants.ScoreKind extDashScoreKind = property.getScoreKind();

        if(layoutType == 1){
            // The gauge range, thresholds and whether the gauge is drawn all come from the
            // property's score kind.
            gaugeView.configure(extDashScoreKind.minValue, extDashScoreKind.maxValue, extDashScoreKind.thresholds, extDashScoreKind.thresholdOptions, property.getScoreKind().showGauge);
            activeView = gaugeView;

            if(!property.getScoreKind().showGauge)
                activeView.setSelected(true);
        }
        else{
            activeView = this;
        }

        vehicleStore.addWidget(this);
    }

    /**
     * Returns early while detached. The text is "---" unless both property and signalValue are
     * non-null, and "-0" is shown as "0". Text and activated-state changes are posted to their
     * views rather than applied directly.
     */
    public void setPropertyValue(final ExtDashboardManager.CachedPropertyValue signalValue) {
        if(isDetached) {
            Logger.logDebug(this, "setPropertyValue called!! - view is not Attached To Window: prop: " + (property!=null?property.getScoreKind():null));
            return;
        }
        
        String propValue = "---";
        if (property == null) {
            Logger.logSilent("MYEXTDASH", "Prop wrapper is null --> setting value " + propValue);
            Logger.logSilent(this, "Ext dash Property is null!! - setting value: " + propValue);
        } else {
            Logger.logSilent("MYEXTDASH", "Signal value is null --> setting value " + propValue);

            if (signalValue != null) {
                propValue = DseConstants.formatValue(property.getScoreKind(), signalValue.getNumericValue());
            }
        }

        if(propValue.equals("-0")){
            propValue = "0";
        }
        else{
            Logger.logSilent("MYEXTDASH", "Prop value is " + propValue + " --> setting this value");
        }

        final String displayText = propValue;
        valueView.post(new Runnable() {
            @Override
            public void run() {
                valueView.setText(displayText);
            }
        });

        if (signalValue != null && property != null && property.isGauge()) {
            DseConstants.ScoreKind extDashScoreKind = property.getScoreKind();
            // The mapped value is used for the missing-value check and for thresholds. The gauge
            // gets the raw numeric value, or 0 when the mapped value is -999999.
            Double mappedValue = property.mapValue(signalValue.getNumericValue());
            // -999999 marks a missing value
            double value = mappedValue.intValue() == -999999 ? 0 : signalValue.getNumericValue();

            if (layoutType == 1 && property.getScoreKind().showGauge) {		// Set the value of the gauge and activation flag
                gaugeView.setGaugeValue(value, extDashScoreKind.activationType);
            }
            else{

                // Without thresholds, the activated state is left as it was.
                if(extDashScoreKind.thresholds != null && extDashScoreKind.thresholds.length > 0){

                    final boolean isActive;

                    if(mappedValue.intValue() != -999999){

                        // Only the first threshold counts, and the mapped value must pass it by
                        // more than 0.0001. With threshold 50 and activationType 1, 49.5 is active
                        // and 50 is not; any other type is never active.
                        int condValue = extDashScoreKind.thresholds[0];
                        switch (extDashScoreKind.activationType) {
                            case 1:     // active below the threshold
                                isActive = (condValue - mappedValue > 0.0001);
                                break;
                            case 2:     // active above the threshold
                                isActive = (mappedValue - condValue > 0.0001);
                                break;
                            default:
                                isActive = false;
                        }
                    }
                    else{
                        isActive = false;
                    }

                    activeView.post(new Runnable() {
                        @Override
                        public void run() {
                            activeView.setActivated(isActive);
                        }
                    });
                }
            }

        } else {
            // With no signal, no property, or a property that is not a gauge, activeView is
            // deactivated if it is set.
            if(activeView != null){
                activeView.post(new Runnable() {
                    @Override
                    public void run() {
                        activeView.setActivated(false);
                    }
                });
            }
        }
    }

    /**
     * Shows the string as given, with no formatting and no gauge or activated-state update; it is
     * ignored while detached.
     */
    public void setPropertyVinValue (final String value){
        if(isDetached) {
            Logger.logDebug(this, "setPropertyVinValue called!! - view is not Attached To Window");
            return;
        }

        valueView.post(new Runnable() {
            @Override
            public void run() {
                valueView.setText(value);
            }
        });
    }

    public void setWidgetRemovedByUser(boolean removedByUser) {
        this.removedByUser = removedByUser;
    }

    /**
     * Runs from every constructor, so layoutType must already be set: 0 builds the small layout
     * and anything else the big one. isDetached is cleared first so the closing
     * setPropertyValue(null) is not skipped; it shows "---" and, with activeView still null,
     * changes no state.
     */
    private void initViews(){
        vehicleStore = ExtDashboardManager.getInstance();

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 0, 0, 0);

        if(layoutType == 0){
            buildSmallLayout();
        }
        else{
            buildBigLayout();
        }

        isDetached = false;
        setPropertyValue(null);
    }

    /**
     * Called by setProperty before a new property chooses activeView.
     */
    private void clearActiveView() {
        if (activeView != null){
            activeView.setSelected(false);
            activeView.setActivated(false);
        }
    }

}
