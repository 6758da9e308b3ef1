/*
 * Stores the selection as two fractions of the absolute range and derives values and screen
 * positions from them. toValue maps a fraction into the absolute range; toScreenX and toNormalized
 * convert between a fraction and an x position on a track that is inset by the padding plus one
 * thumb radius at each end. Touch picks a thumb on down, moves it on each move, and releases it on
 * up or cancel. onDraw repaints from the fractions after each invalidate.
 */
package eu.jalvirix.dailycompanion.data_visualisation.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorvera.businessup.R;

/**
 * Horizontal bar with two thumbs that pick a range [selected min, selected max] inside the
 * absolute range given to setRangeValues. The listener hears of a change when a thumb is released
 * and, with setNotifyWhileDragging(true), also while it is dragged.
 */
public class RangeSeekBar extends View {

    /**
     * The values arrive as Long, boxed as Number.
     */
    public interface OnRangeSeekBarChangeListener {
        void onRangeValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue);
    }

    /**
     * pressedThumb takes one of these values; NO_THUMB means no drag is in progress.
     */
    private static final int NO_THUMB = 0, MIN_THUMB = 1, MAX_THUMB = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12 dp in pixels, so at density 2 it is 24 px; it also insets each end of the track, so a
     * thumb at 0 or 1 is drawn wholly inside the padded area.
     */
    private final float thumbRadius;
    private long absoluteMinValue;
    private long absoluteMaxValue;
    /**
     * Selected ends as fractions; moveThumb keeps min ≤ max, and toNormalized keeps both within
     * [0, 1].
     */
    private double normalizedMin = 0;
    private double normalizedMax = 1;
    private int pressedThumb = NO_THUMB;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    /** Sets the absolute range and selects all of it. */
    public void setRangeValues(long minValue, long maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        normalizedMin = 0;
        normalizedMax = 1;
        invalidate();
    }

    public Number getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public Number getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public Number getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public Number getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    /** True while a thumb is held. */
    public boolean isDragging() {
        return pressedThumb != NO_THUMB;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private Long toValue(double normalized) {
        // Rounded to a whole value; for a range of 10..20, the fraction 0.26 gives 10 + round(2.6)
        // = 13.
        return absoluteMinValue + Math.round(normalized * (absoluteMaxValue - absoluteMinValue));
    }

    private float toScreenX(double normalized) {
        // Example: paddingLeft 8, radius 24 and a track of 400 place 0.5 at 8 + 24 + 200 = 232.
        return (float) (getPaddingLeft() + thumbRadius + normalized * trackWidth());
    }

    private double toNormalized(float screenX) {
        double width = trackWidth();
        // Inverse of toScreenX, so x = 232 in that example gives 0.5; the result is clamped, so a
        // touch past either end pins to it, and a track with no width gives 0.
        return width <= 0 ? 0 : Math.min(1, Math.max(0, (screenX - getPaddingLeft() - thumbRadius) / width));
    }

    private float trackWidth() {
        // View width less both paddings and one thumb diameter; negative when the view is narrower
        // than that.
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to 200 px; at-most and exact specs both take the given
        // size.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        // Height fits one thumb plus vertical padding unless an exact height is imposed; an
        // at-most limit is not applied.
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float minX = toScreenX(normalizedMin);
        float maxX = toScreenX(normalizedMax);
        // A disabled bar draws its selection and thumbs in gray.
        int accent = isEnabled() ? ContextCompat.getColor(getContext(), R.color.dse_history_orange_bg) : Color.GRAY;

        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        // The full track is drawn first in light gray, then the selected span and thumbs over it,
        // so the selection stays on top.
        canvas.drawLine(toScreenX(0), y, toScreenX(1), y, paint);
        paint.setColor(accent);
        canvas.drawLine(minX, y, maxX, y, paint);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves the event unhandled; otherwise every event is
        // consumed.
        if (!isEnabled()) {
            return false;
        }
        double position = toNormalized(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie, the one the finger lies beyond.
                double toMin = Math.abs(position - normalizedMin), toMax = Math.abs(position - normalizedMax);
                // Example: with both thumbs at 0.5, a touch at 0.3 takes the min thumb and a touch
                // at 0.7 takes the max thumb, so the pair can be pulled apart either way.
                pressedThumb = toMin < toMax || (toMin == toMax && position < normalizedMin) ? MIN_THUMB : MAX_THUMB;
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture during the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The chosen thumb jumps to the touch point at once.
                moveThumb(position);
                break;
            case MotionEvent.ACTION_MOVE:
                // Ignored unless a down has picked a thumb.
                if (isDragging()) {
                    moveThumb(position);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging()) {
                    // The thumb is placed at the release point, then cleared, then the listener is
                    // told, so isDragging is false inside that callback; with notifyWhileDragging
                    // on, moveThumb has already reported this point once.
                    moveThumb(position);
                    pressedThumb = NO_THUMB;
                    notifyListener();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void moveThumb(double position) {
        // Reached only with a thumb pressed, so the else branch means the max thumb.
        if (pressedThumb == MIN_THUMB) {
            // Clamped against the other thumb, so the thumbs can meet but never cross: dragging
            // min to 0.8 while max is at 0.6 leaves both at 0.6.
            normalizedMin = Math.min(position, normalizedMax);
        } else {
            normalizedMax = Math.max(position, normalizedMin);
        }
        invalidate();
        if (notifyWhileDragging) {
            notifyListener();
        }
    }

    private void notifyListener() {
        if (listener != null) {
            // Values are recomputed from the fractions, so they are whole numbers inside the
            // absolute range.
            listener.onRangeValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
