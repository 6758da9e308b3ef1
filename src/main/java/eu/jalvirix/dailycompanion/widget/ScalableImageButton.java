package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.Attributes;
import app.storage.BroadcastSender;

import eu.jalvirix.dailycompanion.application.DailyApplication;

/**
 * Sizes an image button to a set percentage of either the screen width or the parent's measured
 * width, and keeps the image's aspect ratio. The two-argument constructor reads the percentage,
 * the parent-width flag and a tablet width modifier, and fixes the intrinsic size. onMeasure then
 * forces exact width and height specs built from those values. Only that constructor reads
 * attributes, so views built any other way measure normally. Click sounds are turned off in every
 * constructor.
 */
public class ScalableImageButton extends CountLabelImageView {
    private int percentWidth;
    private int targetWidth;
    private int intrinsicWidth;
    private int intrinsicHeight;
    private boolean hasPercent;
    private boolean useParentWidth;

    public ScalableImageButton(Context context) {
        super(context);
        this.setSoundEffectsEnabled(false);
    }

    public ScalableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Attributes.ScalableImageButton, 0, 0);
        // -1 means no percentage was given; hasPercent is taken from this value before any tablet
        // scaling.
        this.percentWidth = a.getInt(2, -1);
        this.useParentWidth = a.getBoolean(1, false);
        float widthModifier = a.getFloat(0, -1.0F);
        a.recycle();
        this.hasPercent = this.percentWidth != -1;
        // On tablets a positive modifier scales the percentage, for example 20 * 1.5 = 30.
        if (widthModifier > 0.0F && DailyApplication.tablet) {
            this.percentWidth = (int)((float)this.percentWidth * widthModifier);
        }

        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            this.intrinsicWidth = drawable.getIntrinsicWidth();
            this.intrinsicHeight = drawable.getIntrinsicHeight();
        } else {
            // With no drawable, the size is taken from the digits in layout_width and
            // layout_height, so "48dp" gives 48. The unit is dropped, and a value without digits
            // makes parseInt throw.
            this.intrinsicWidth = Integer.parseInt(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_width").replaceAll("[^0-9]", ""));
            this.intrinsicHeight = Integer.parseInt(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height").replaceAll("[^0-9]", ""));
        }

        if (this.hasPercent) {
            if (!this.isInEditMode() && !this.useParentWidth) {
                // Fixed once from the screen width, for example 1080 px at 30 % gives 324.
                this.targetWidth = (int)((float)BroadcastSender.getScreenSize(this.getContext()).x * ((float)this.percentWidth / 100.0F));
            } else {
                this.targetWidth = this.intrinsicWidth;
            }

            this.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        this.setSoundEffectsEnabled(false);
    }

    public ScalableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setSoundEffectsEnabled(false);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.hasPercent) {
            if (this.useParentWidth || this.isInEditMode()) {
                // Recomputed on every measure pass from the parent's last measured width, because
                // the parent's size can change.
                this.targetWidth = (int)((float)((View)this.getParent()).getMeasuredWidth() * ((float)this.percentWidth / 100.0F));
            }

            // Height follows the width ratio, for example an intrinsic size of 100x50 with a
            // target of 324 gives a ratio of 3.24 and a height of 162.
            float ratio = (float)this.targetWidth / (float)this.intrinsicWidth;
            int targetHeight = (int)((float)this.intrinsicHeight * ratio);
            int w = this.targetWidth + this.getPaddingLeft() + this.getPaddingRight();
            int h = targetHeight + this.getPaddingTop() + this.getPaddingBottom();
            // Padding is added on top of the scaled size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
