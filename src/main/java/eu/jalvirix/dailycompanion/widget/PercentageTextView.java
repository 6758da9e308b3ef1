package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.Attributes;

/**
 * Draws a single text string centred in the view, with a text size equal to a set share of the
 * view's height. Text, colour, typeface name and share come from styled attributes and can be
 * changed through setters, each of which asks for a redraw. Drawing measures the glyph bounds so
 * that the visible ink, not the font baseline, is centred.
 */
public class PercentageTextView extends View {
    private Paint textPaint;
    private Rect textBounds;
    private String text;
    private int textColor;
    private String typeface;
    private float percent;

    public PercentageTextView(Context context) {
        super(context);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        this.textBounds = new Rect();
    }

    /**
     * Reads indices 0 to 3 of the styleable array. A missing text becomes empty and a missing
     * percent is 1.0, which sizes the text to the full view height. recycle runs in finally, so
     * the TypedArray is returned even if reading throws.
     */
    private void readStyleAttributes(Context context, AttributeSet attrs) {
        TypedArray properties = context.getTheme().obtainStyledAttributes(attrs, Attributes.DialPadButtonWidgetProperties, 0, 0);

        try {
            this.text = properties.getString(1);
            if (this.text == null) {
                this.text = "";
            }

            this.textColor = properties.getColor(2, -1);
            this.typeface = properties.getString(3);
            this.percent = properties.getFloat(0, 1.0F);
        } finally {
            properties.recycle();
        }

    }

    public float getPercent() {
        return this.percent;
    }

    public String getText() {
        return this.text;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public String getTypeface() {
        return this.typeface;
    }

    /**
     * Text is painted before super.onDraw, so anything the base View draws lies above it.
     */
    protected void onDraw(Canvas canvas) {
        this.drawText(canvas);
        super.onDraw(canvas);
    }

    public void setPercent(float percent) {
        this.percent = percent;
        this.invalidate();
    }

    public void setText(String text) {
        this.text = text;
        this.invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.invalidate();
    }

    public void setTypeface(String typeface) {
        this.typeface = typeface;
        this.invalidate();
    }

    public PercentageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.textPaint = new Paint(65);
        this.textBounds = new Rect();
        this.readStyleAttributes(context, attrs);
    }

    public PercentageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.textPaint = new Paint(65);
        this.textBounds = new Rect();
        this.readStyleAttributes(context, attrs);
    }

    /**
     * Text size is the canvas height times percent, for example 100 px * 0.5 = 50 px. The typeface
     * is recreated from its name on every draw whenever a name is set.
     */
    private void drawText(Canvas canvas) {
        this.textPaint.setStyle(Paint.Style.FILL);
        if (this.typeface != null) {
            this.textPaint.setTypeface(Typeface.create(this.typeface, 0));
        }

        this.textPaint.setColor(this.textColor);
        this.textPaint.setTextSize((float)canvas.getHeight() * this.percent);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        int y = canvas.getHeight();
        int x = canvas.getWidth();
        String symbol = this.text;
        // "Q" is measured as "O", so the tail below Q does not pull the vertical centre down; the
        // drawn string is still the original text.
        if (this.text.equals("Q")) {
            symbol = "O";
        }

        this.textPaint.getTextBounds(symbol, 0, this.text.length(), this.textBounds);
        float centerX = (float)x / 2.0F;
        float centerY = (float)y / 2.0F;
        // Subtracting bounds.left undoes the glyph's left side bearing on top of the centre
        // alignment.
        float dx = centerX - (float)this.textBounds.left;
        // Puts the middle of the ink box on the view centre. Example: height 100 with bounds top
        // -40 and bottom 0 gives dy = 50 + 20 - 0 = 70, so the ink spans 30 to 70.
        float dy = centerY + (float)this.textBounds.height() / 2.0F - (float)this.textBounds.bottom;
        canvas.drawText(this.text, dx, dy, this.textPaint);
    }
}
