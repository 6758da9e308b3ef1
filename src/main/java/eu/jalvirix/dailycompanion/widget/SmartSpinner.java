package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Changes a spinner so that choosing the already selected position still calls the item-selected
 * listener, which the base spinner does not do for an unchanged position. Both setSelection
 * overloads follow the same pattern.
 */
public class SmartSpinner extends AppCompatSpinner {
    public SmartSpinner(Context context) {
        super(context);
    }

    public SmartSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The comparison is done before super.setSelection because the selected position changes
     * afterwards. When the position differs, notifying the listener is left to the base class, so
     * it is called only once.
     */
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == this.getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && this.getOnItemSelectedListener() != null) {
            this.getOnItemSelectedListener().onItemSelected(this, this.getSelectedView(), position, this.getSelectedItemId());
        }

    }

    /**
     * Same manual notification for the overload without animation.
     */
    public void setSelection(int position) {
        boolean sameSelected = position == this.getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && this.getOnItemSelectedListener() != null) {
            this.getOnItemSelectedListener().onItemSelected(this, this.getSelectedView(), position, this.getSelectedItemId());
        }

    }
}
