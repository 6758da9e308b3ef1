/*
 * Hosts one or two dashboard slots in a FrameLayout. Each slot shows an add button until setWidget
 * places an ExtDashboardWidget there; the add button then turns invisible and a corner reset
 * button appears. onMeasure scales the add drawable so a slot's width matches the shorter side of
 * the view, derives the slot, gap, widget and reset sizes, and stores the slot rects that onLayout
 * uses to place the children. Clicks on add buttons or widgets go to Listener.onSlotClicked with
 * the slot index. A reset click restores the add button, drops the widget and reports it through
 * Listener.onWidgetRemoved, and changing the layout type rebuilds the child views.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.Attributes;
import app.drive.data.BadgeInfo;

import com.dorvera.businessup.R;

import java.util.HashMap;

public class ExtDashContainerView extends FrameLayout implements View.OnClickListener {

    private static int DEFAULT_SIZE_PERCENT = 14;                                                       // Default size of the reset button related to the slot width in percent

    /**
     * Keys into widgetsByKey for the widget in slot 0 and the widget in slot 1.
     */
    private static String FIRST_WIDGET_KEY  = "first_widget";
    private static String SECOND_WIDGET_KEY = "second_widget";

    private Context    context;

    /**
     * Which add buttons exist depends on layoutType: singleAddButton in the single layout,
     * firstAddButton and secondAddButton in the double layout.
     */
    private View       singleAddButton;
    private View       firstAddButton;
    private View       firstResetButton;
    private View       secondAddButton;
    private View       secondResetButton;
    /**
     * The view that currently fills each slot: the add button while the slot is empty, the placed
     * widget otherwise. onClick compares clicks against firstSlotView, and resetWidget casts these
     * to ExtDashboardWidget, so they must hold a widget whenever their reset button is visible.
     */
    private View       firstSlotView;
    private View       secondSlotView;

    private Listener   listener;

    /**
     * The field initializer runs before the constructors call applyAttributes, so a view built
     * without attributes gets the single layout.
     */
    private LayoutType layoutType  = LayoutType.SINGLE_ITEM_LAYOUT;
    /**
     * Set in onMeasure when the view is taller than wide; layoutSlot then puts slots at the left
     * edge instead of centering them horizontally.
     */
    private boolean isVertical;

    // Drawable resources
    private int addBackgroundWidth;                                                                // Intrinsic width of the add button background
    /**
     * Intrinsic size of the add drawable for the current layout, which onMeasure scales into
     * slotWidth and slotHeight.
     */
    private int addWidth;
    private int addHeight;

    private int slotHeight;
    private int slotWidth;
    private int gapHeight;                                                                         //Gap between two slots
    /**
     * Space left along the long side once the slots are placed; in the horizontal case the slots
     * are centered using half of it.
     */
    private int spareSpace;

    /**
     * Size each placed widget is measured to; it equals the slot size in the single layout and 87%
     * of it in the double layout while reset buttons are shown.
     */
    private int widgetHeight;
    private int widgetWidth;

    /**
     * Side of the square reset buttons, slotWidth times sizeFraction, computed in onMeasure before
     * measureSlots uses it.
     */
    private int resetButtonSize;

    /**
     * Holds at most the two slot keys. onLayout and measureWidgets handle only children found
     * here, so a child added any other way is neither measured nor placed by this class.
     */
    HashMap<String,View> widgetsByKey = new HashMap<>(2);

    private float     sizeFraction = DEFAULT_SIZE_PERCENT;                                              // Fraction of the slot width used as reset button size

    /**
     * Slot bounds in this view's coordinates, filled by layoutSlot during onMeasure and read by
     * onLayout; widgetInset shrinks a double-layout slot down to its widget's bounds.
     */
    private Rect      firstSlotRect = new Rect();
    private Rect      secondSlotRect = new Rect();
    private Rect      widgetInset   = new Rect();

    /**
     * Static, so one setting is shared by every instance; it gates reset button visibility in
     * setWidget and the 87% widget shrink in onMeasure.
     */
    private static boolean showResetButtons = true;

    public ExtDashContainerView(Context context) {
        super(context);
        this.context = context;
        applyAttributes(null);
    }

    public ExtDashContainerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyAttributes(attrs);
    }

    public ExtDashContainerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        applyAttributes(attrs);
    }

    /**
     * Rebuilds all children for the current layoutType, first reading the type and reset size from
     * styled attributes when they are given. removeAllViews drops any placed widgets from the view
     * tree, but widgetsByKey keeps its entries. Reset buttons are reused when their field is
     * non-null, while add buttons are always created new.
     */
    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null)
        {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, Attributes.ExtDashboardContainer, 0, 0);
            // The attribute at index 1 picks the layout: true, which is also the default, gives
            // the single layout, and false gives the double one.
            this.layoutType = a.getBoolean(1, true) ? LayoutType.SINGLE_ITEM_LAYOUT : LayoutType.DOUBLE_ITEM_LAYOUT;
            // The attribute at index 0 is a whole percent; for example 14 becomes 0.14, which
            // makes resetButtonSize 14% of slotWidth.
            sizeFraction    = a.getInt(0, DEFAULT_SIZE_PERCENT) / 100f;
            a.recycle();
        }

        removeAllViews();

        if(layoutType == LayoutType.SINGLE_ITEM_LAYOUT)
        {
            Drawable addBackground = ContextCompat.getDrawable(context, R.drawable.btn_ext_dash_add_bg);       // Drawable for big or single add button
            // These intrinsic sizes are the unscaled reference that onMeasure multiplies by
            // slotScale.
            addWidth  = addBackground.getIntrinsicWidth();
            addHeight = addBackground.getIntrinsicHeight();

            singleAddButton = new ImageButton(context);
            singleAddButton.setOnClickListener(this);
            singleAddButton.setBackground(addBackground);
            addView(singleAddButton);

            // Until setWidget replaces it, the add button stands for slot 0, so onClick reports a
            // click on it as slot 0.
            firstSlotView = singleAddButton;
            if (firstResetButton == null) {
                firstResetButton = getNewResetButton();
            }
            addView(firstResetButton);

            // This layout has no second slot; with these fields null, no click can match a second
            // reset button.
            secondSlotView  = null;
            secondResetButton = null;
        }
        else
        {
            Drawable addBackground = ContextCompat.getDrawable(context, R.drawable.btn_ext_dash_add_small_bg); // Drawable for small add buttons on double layout
            addWidth  = addBackground.getIntrinsicWidth();
            addHeight = addBackground.getIntrinsicHeight();

            firstAddButton = new ImageButton(context);
            firstAddButton.setBackground(addBackground);
            firstAddButton.setOnClickListener(this);
            addView(firstAddButton);
            firstSlotView = firstAddButton;

            // second add button
            secondAddButton = new ImageButton(context);
            secondAddButton.setBackgroundResource(R.drawable.btn_ext_dash_add_small_bg);
            secondAddButton.setOnClickListener(this);
            addView(secondAddButton);
            secondSlotView = secondAddButton;

            // Reset buttons are added after the add buttons so they are drawn on top; setWidget
            // inserts widgets just before firstResetButton to keep that order.
            if (firstResetButton == null) {
                firstResetButton = getNewResetButton();
            }
            addView(firstResetButton);

            if (secondResetButton == null) {
                secondResetButton = getNewResetButton();
            }
            addView(secondResetButton);
        }

        // Both branches give the first slot the drawable just read, so this equals addWidth, and
        // the scale in onMeasure then makes slotWidth equal the shorter side.
        addBackgroundWidth = firstSlotView.getBackground().getIntrinsicWidth();
    }

    /**
     * The single layout always reports index 0. The listener is called without a null check, so
     * one must be set before a widget is removed or replaced.
     */
    private void notifyWidgetRemoved(View widget, int slotIndex) {
        listener.onWidgetRemoved(this, widget, layoutType == LayoutType.SINGLE_ITEM_LAYOUT, layoutType == LayoutType.SINGLE_ITEM_LAYOUT ? 0 : slotIndex);
    }

    /**
     * Reset buttons start GONE and show only once setWidget fills their slot; FIT_XY stretches the
     * icon to the exact square that measureSlots gives.
     */
    private ImageButton getNewResetButton() {
        ImageButton button = new ImageButton(context);
        button.setImageResource(R.drawable.btn_ext_dash_widget_reset); // Icon for the reset button
        button.setBackgroundResource(0);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(this);
        button.setVisibility(GONE);
        return button;
    }

    /**
     * Acts only on a real change: it rebuilds the children through applyAttributes(null), which
     * keeps the type just set, and then requests a new measure and layout pass.
     */
    public void setInitLayoutType(LayoutType layoutType) {
        if (layoutType != this.layoutType)
        {
            this.layoutType = layoutType;
            applyAttributes(null);
            requestLayout();
        }
    }

    public LayoutType getLayoutType() {
        return this.layoutType;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored while no listener is set. Reset buttons are checked first; anything
        // else that is not firstSlotView, such as the second add button or the widget in slot 1,
        // counts as slot 1.
        if (listener != null) {
            if (view.equals(firstResetButton)) {
                resetWidget(0);
            } else if (view.equals(secondResetButton)) {
                resetWidget(1);
            } else if (view.equals(firstSlotView)) {
                listener.onSlotClicked(this, 0);
            } else {
                listener.onSlotClicked(this, 1);
            }
        }
    }

    /**
     * Places add buttons, reset buttons and widgets inside the rects computed by onMeasure. A reset
     * button sits in the top right corner of its slot.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // In the single layout the add button fills the first slot. INVISIBLE is not GONE, so it
        // keeps its bounds behind a placed widget.
        if(layoutType == LayoutType.SINGLE_ITEM_LAYOUT)
        {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                if(child.equals(singleAddButton) && (child.getVisibility() != GONE))
                {
                    child.layout(firstSlotRect.left, firstSlotRect.top, firstSlotRect.right, firstSlotRect.bottom);
                    // The tag is replaced on every layout pass, including any descriptor set by
                    // setHelpDescriptor.
                    child.setTag(new BadgeInfo(R.string.help_extended_dash_add, 0, false, 5));
                }
                else if(child.equals(firstResetButton))
                {
                    layoutResetButton(child, firstSlotRect);
                }
                else if(!child.equals(firstResetButton) || (child.getVisibility() == GONE))
                {
                    if(child.equals(widgetsByKey.get(FIRST_WIDGET_KEY)))
                    {
                        // widgetWidth and widgetHeight equal the slot size in this layout, so the
                        // widget covers the slot and is anchored at its bottom.
                        int w = widgetWidth;
                        int h = widgetHeight;
                        int x = firstSlotRect.left;
                        int y = firstSlotRect.bottom - h;
                        child.layout(x, y, x + w, y + h);
                    }
                }
            }
        }
        else
        {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                if(child.equals(firstAddButton) && (child.getVisibility() != GONE))
                {
                    child.layout(firstSlotRect.left, firstSlotRect.top, firstSlotRect.right, firstSlotRect.bottom);
                }
                else if(child.equals(secondAddButton) && (child.getVisibility() != GONE))
                {
                    child.layout(secondSlotRect.left, secondSlotRect.top, secondSlotRect.right, secondSlotRect.bottom);
                }
                else if(child.equals(firstResetButton) || child.equals(secondResetButton))
                {
                    // A reset button is placed in its slot's top right corner whether or not it is
                    // visible.
                    layoutResetButton(child, child.equals(firstResetButton) ? firstSlotRect : secondSlotRect);
                }
                else if((!child.equals(firstResetButton) || (child.getVisibility() == GONE)) &&
                        (!child.equals(secondResetButton) || (child.getVisibility() == GONE))   )
                {
                    // Example: slot (0,300,400,480) with inset (26,24,26,0) gives widget bounds
                    // (26,324,374,480), centered horizontally and flush with the slot bottom.
                    if(child.equals(widgetsByKey.get(FIRST_WIDGET_KEY)))
                    {
                        child.layout(firstSlotRect.left + widgetInset.left,
                                     firstSlotRect.top + widgetInset.top,
                                     firstSlotRect.right - widgetInset.right,
                                     firstSlotRect.bottom);
                    }
                    else if(child.equals(widgetsByKey.get(SECOND_WIDGET_KEY)))
                    {
                        child.layout(secondSlotRect.left + widgetInset.left,
                                     secondSlotRect.top + widgetInset.top,
                                     secondSlotRect.right - widgetInset.right,
                                     secondSlotRect.bottom);
                    }
                }
            }
        }
    }

    /**
     * A square of side resetButtonSize in the slot's top right corner; for example, slot right
     * 400, top 300 and size 56 give (344,300,400,356).
     */
    private void layoutResetButton(View button, Rect slotRect) {
        button.layout(slotRect.right - resetButtonSize, slotRect.top, slotRect.right, slotRect.top + resetButtonSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode and ends with exactly these dimensions. When
        // both sizes are zero it falls back to FrameLayout measuring and keeps the slot rects and
        // sizes from the previous pass.
        int parentWidth    = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight   = MeasureSpec.getSize(heightMeasureSpec);

        if ((parentWidth == 0) && (parentHeight == 0))
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int parentSpace    = Math.min(parentWidth, parentHeight);
        int numSlots       = 1;                                                  // Number of single widgets in Slots of the Container

        // Dividing the shorter side by the add drawable's own width makes slotWidth equal
        // parentSpace; for example, a 200x90 drawable in a 400x1000 view gives scale 2 and a
        // 400x180 slot.
        float slotScale    = ((float)parentSpace/(float)addBackgroundWidth);     // The ratio of scaling the add button relative to extended dashboard space
        slotWidth          = (int)(addWidth * slotScale);                        // Width of Add button
        slotHeight         = (int)(addHeight * slotScale);                       // Height of Add button
        gapHeight          = 0;

        if(layoutType == LayoutType.DOUBLE_ITEM_LAYOUT)                          // Set number of single widgets in Slots of the Container in case of Double layout
        {
            numSlots   = 2;                                                      // Number of single widgets in Slots of the Container
            // Whatever the two slots leave of parentSpace becomes the gap, so slot, gap and slot
            // together span the shorter side: 400 - 2*180 = 40.
            gapHeight  = parentSpace - (slotHeight * 2);                         // Vertical space between two widgets in double layout

            float buttonSizeReduction = showResetButtons ? (float) 0.87 : 1;   // Widgets shrink to 87% when reset buttons are shown
            widgetWidth  = (int)(slotWidth * buttonSizeReduction);
            widgetHeight = (int)(slotHeight * buttonSizeReduction);
        }
        else{
            widgetWidth  = slotWidth;
            widgetHeight = slotHeight;
            gapHeight  = 0;
        }

        int offsetTop = 0;                                                       // Offset from top of parent view for ADD buttons
        // Taller than wide: the slots are stacked from the left edge and centered vertically. In
        // the example, spareSpace = 1000 - (360 + 40) = 600 and offsetTop = 300.
        if (parentWidth < parentHeight)
        {
            isVertical = true;
            spareSpace = parentHeight - ((numSlots * slotHeight) + gapHeight);   // Vertical space without widgets to calculate the offset top of add buttons
            offsetTop  = spareSpace / 2;                                         // Set offset top of add buttons top of Extended Dashboard space
        }
        else
        {
            isVertical = false;
            // Wider than tall: the slots start at the top and are centered horizontally; for
            // example, a 1000x400 view gives spareSpace 600 and a slot left edge of 300.
            spareSpace = parentWidth - slotWidth;                               // Width of Extended Dashboard space without widgets
        }

        // The first call returns the second slot's top. In the single layout the second rect is
        // still filled, but onLayout never reads it.
        offsetTop = layoutSlot(offsetTop, firstSlotRect);
        layoutSlot(offsetTop, secondSlotRect);

        // Widget insets for the widget related to Add Button
        int insetX = (slotWidth - widgetWidth) / 2;
        int insetY = slotHeight - widgetHeight;
        // The insets center the smaller widget horizontally and push it to the slot bottom:
        // (400-348)/2 = 26 and 180-156 = 24.
        widgetInset.set(insetX, insetY, insetX, 0);

        // This clamp comes after layoutSlot has used spareSpace, so it only changes the stored
        // value.
        if (spareSpace < 0){
            spareSpace = 0;
        }

        // Must be set before measureSlots, which measures the reset buttons at this size; for
        // example, 400 * 0.14 = 56.
        resetButtonSize = (int)(slotWidth * sizeFraction);                      // Size of reset button

        measureSlots(slotWidth, slotHeight);

        setMeasuredDimension(parentWidth,parentHeight);
    }

    /**
     * Measures each button of the current layout with exact specs, then the placed widgets. The
     * button fields of the active layout must be non-null, which applyAttributes ensures.
     */
    private void measureSlots(int slotWidth, int slotHeight) {

        if(layoutType == LayoutType.SINGLE_ITEM_LAYOUT)
        {
            singleAddButton.measure(MeasureSpec.makeMeasureSpec(slotWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(slotHeight, MeasureSpec.EXACTLY));
            int resetWidth  = resetButtonSize;
            int resetHeight = resetButtonSize;

            firstResetButton.measure(MeasureSpec.makeMeasureSpec(resetWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(resetHeight, MeasureSpec.EXACTLY));
        }
        else
        {
            firstAddButton.measure(MeasureSpec.makeMeasureSpec(slotWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(slotHeight, MeasureSpec.EXACTLY));
            secondAddButton.measure(MeasureSpec.makeMeasureSpec(slotWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(slotHeight, MeasureSpec.EXACTLY));

            int resetWidth  = resetButtonSize;
            int resetHeight = resetButtonSize;

            firstResetButton.measure(MeasureSpec.makeMeasureSpec(resetWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(resetHeight, MeasureSpec.EXACTLY));
            secondResetButton.measure(MeasureSpec.makeMeasureSpec(resetWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(resetHeight, MeasureSpec.EXACTLY));
        }

        measureWidgets();
    }

    /**
     * Both widgets get the same exact size; a missing map entry is skipped.
     */
    private void measureWidgets(){
        View child;
        int widthSpec  = MeasureSpec.makeMeasureSpec(widgetWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(widgetHeight, MeasureSpec.EXACTLY);

        child = widgetsByKey.get(FIRST_WIDGET_KEY);
        if (child != null)
            child.measure(widthSpec, heightSpec);

        child = widgetsByKey.get(SECOND_WIDGET_KEY);
        if (child != null)
            child.measure(widthSpec, heightSpec);
    }

    // Method for calculating the offset top of next view in the container
    private int layoutSlot(int top, Rect slotRect) {

        // Fills slotRect from top and returns the next slot's top, which is the slot bottom plus
        // gapHeight; for example, top 300, height 180 and gap 40 give bottom 480 and return 520.
        if (isVertical)
        {
            slotRect.left   = 0;
            slotRect.right  = slotWidth;
            slotRect.top    = top;
            slotRect.bottom = slotRect.top + slotHeight;
        }
        else
        {
            slotRect.left   = spareSpace / 2;
            slotRect.right  = slotRect.left + slotWidth;
            slotRect.top    = top;
            slotRect.bottom = slotRect.top + slotHeight;
        }

        top = slotRect.bottom + gapHeight;

        return top;

    }

    /**
     * Only reached from a reset click. The slot falls back to its add button and hides its reset
     * button, and then the old widget is unhooked from click handling, the map and the view tree.
     */
    private void resetWidget(int index) {
        View widget;
        switch (this.layoutType) {
            case DOUBLE_ITEM_LAYOUT:
                if (index == 0) {
                    widget = firstSlotView;
                    firstAddButton.setVisibility(VISIBLE);
                    firstResetButton.setVisibility(GONE);
                    firstSlotView = firstAddButton;
                } else {
                    widget = secondSlotView;
                    secondAddButton.setVisibility(VISIBLE);
                    secondResetButton.setVisibility(GONE);
                    secondSlotView = secondAddButton;
                }
                break;
            case SINGLE_ITEM_LAYOUT:
            default:
                widget = firstSlotView;
                firstSlotView = singleAddButton;
                singleAddButton.setVisibility(VISIBLE);
                firstResetButton.setVisibility(GONE);
                break;
        }

        // Clears the click route set by setWidget, so the removed widget no longer reports slot
        // clicks.
        widget.setOnClickListener(null);
        // In the single layout the index is always 0, so this removes FIRST_WIDGET_KEY.
        widgetsByKey.remove(index == 0 ? FIRST_WIDGET_KEY : SECOND_WIDGET_KEY);

        removeWidget((ExtDashboardWidget) widget, index);
    }

    /**
     * Order matters: the flag is set before removeView, so the widget's onDetachedFromWindow
     * already sees it as removed by the user.
     */
    private void removeWidget(ExtDashboardWidget widget, int index) {
        notifyWidgetRemoved(widget, index);
        widget.setWidgetRemovedByUser(true);
        removeView(widget);
    }

    public void setWidget(View widget, int index) {

        // Only the add buttons come before the first reset button, so inserting here draws the
        // widget over the add buttons and under both reset buttons: index 1 in the single layout,
        // 2 in the double.
        int lastIndex = indexOfChild(firstResetButton); // keep adding widget before buttons to preserve z order

        // Passing the view already in the slot changes nothing but still requests a layout, and
        // indexes other than 0 and 1 are ignored.
        if (index == 0 && !widget.equals(firstSlotView)) {
            addView(widget, lastIndex);

            // The new widget is added before the old one is removed. The old one goes through
            // removeWidget, so the listener is told and the widget is flagged as removed by the
            // user.
            ExtDashboardWidget previous = (ExtDashboardWidget) widgetsByKey.get(FIRST_WIDGET_KEY);

            if (previous != null)
                removeWidget(previous, index);

            // INVISIBLE rather than GONE keeps the add button measured and laid out behind the
            // widget.
            if(layoutType == LayoutType.SINGLE_ITEM_LAYOUT)
                singleAddButton.setVisibility(INVISIBLE);
            else
                firstAddButton.setVisibility(INVISIBLE);

            firstSlotView = widget;

            if (showResetButtons)
                firstResetButton.setVisibility(VISIBLE);

            widgetsByKey.put(FIRST_WIDGET_KEY, firstSlotView);
            // Routes widget clicks to onClick, where matching firstSlotView reports slot 0.
            firstSlotView.setOnClickListener(this);                   // set the Container view for click action
        } else if (index == 1 && !widget.equals(secondSlotView)) {
            addView(widget, lastIndex);

            ExtDashboardWidget previous = (ExtDashboardWidget) widgetsByKey.get(SECOND_WIDGET_KEY);
            if (previous != null)
                removeWidget(previous, index);

            // secondAddButton exists only in the double layout, so slot 1 requires that layout.
            secondAddButton.setVisibility(INVISIBLE);
            secondSlotView = widget;

            if (showResetButtons)
                secondResetButton.setVisibility(VISIBLE);

            widgetsByKey.put(SECOND_WIDGET_KEY, secondSlotView);
            secondSlotView.setOnClickListener(this);                  // set the Container view for click action
        }

        requestLayout();
    }

    /**
     * Both double-layout add buttons share the same descriptor.
     */
    public void setHelpDescriptor(BadgeInfo descriptor) {
        if(layoutType == LayoutType.SINGLE_ITEM_LAYOUT) {
            singleAddButton.setTag(descriptor);
        } else {
            firstAddButton.setTag(descriptor);
            secondAddButton.setTag(descriptor);
        }
    }

    public void setOnExtDashboardListener(Listener l) {
        this.listener = l;
    }

    /**
     * Callbacks from the container: onSlotClicked with slot 0 or 1, and onWidgetRemoved after a
     * reset click or a replacement, called before the widget leaves the view tree.
     */
    public interface Listener {
        void onSlotClicked(@NonNull View view, int index);
        void onWidgetRemoved(@NonNull View view, @NonNull View widget, boolean isSingleItemLayout, int index);
    }

    public enum LayoutType{
        SINGLE_ITEM_LAYOUT,
        DOUBLE_ITEM_LAYOUT;
    }

}
