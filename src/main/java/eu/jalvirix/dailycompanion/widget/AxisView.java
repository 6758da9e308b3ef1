/*
 * Draws evenly spaced bars in one colour over a half-size band in another colour, for a horizontal
 * or a vertical axis. Each constructor passes its XML attributes to readAttributes, which sets the
 * bar count and the two paints that onDraw uses on every draw.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.Attributes;

public class AxisView extends View {
	private Paint			firstPaint	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint			secondPaint	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private int				firstColor;
	private int				secondColor;
	private int				count;
	private int				orientation;

	public AxisView(Context context) {
		super(context);
		readAttributes(context, null);
	}

	/**
	 * Attribute index 3 holds the number of gaps, and one is added to get the number of bars, so
	 * the default of 2 gives three bars. The colours default to white and red.
	 */
	public void readAttributes(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs, Attributes.AxisView);
		try {
			count = array.getInt(3, 2) + 1;
			firstColor = array.getInt(1, Color.WHITE);
			secondColor = array.getInt(2, Color.RED);
			orientation = array.getInt(0, 0);
		} finally {
			array.recycle();
		}
		firstPaint.setColor(firstColor);
		secondPaint.setColor(secondColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float width = canvas.getWidth();
		float height = canvas.getHeight();

		float segmentWidth;
		float segmentHeight;
		float x1;
		float y1;
		// Any value other than 1 is drawn as horizontal: bars are a quarter of the height wide,
		// and the first band fills the lower half.
		if (orientation != 1) {
			segmentHeight = height / 2f;
			segmentWidth = segmentHeight * 0.5f;
			x1 = width;
			y1 = height - segmentHeight;
		} else {
			segmentWidth = width / 2f;
			segmentHeight = segmentWidth * 0.5f;
			x1 = segmentWidth;
			y1 = 0f;
		}
		// Spreads the gap so the last bar ends at the far edge. For width 400, height 40 and three
		// bars, each bar is 10 wide and the gap is (400 - 30) / 2 = 185, so bars start at 0, 195
		// and 390. The divisor requires the stored attribute to be at least 1.
		float stepGap = (orientation != 1 ? width - segmentWidth * count : height - segmentHeight * count) / (count - 1);

		canvas.drawRect(0f, y1, x1, height, firstPaint);

		for (int i = 0; i < count; i++) {
			float x2;
			float y2;
			if (orientation != 1) {
				x1 = i * (segmentWidth + stepGap);
				y1 = 0f;
				x2 = x1 + segmentWidth;
				y2 = height;
			} else {
				x1 = 0f;
				y1 = i * (segmentHeight + stepGap);
				x2 = width;
				y2 = y1 + segmentHeight;
			}
			canvas.drawRect(x1, y1, x2, y2, secondPaint);
		}
	}

	public AxisView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public AxisView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs);
	}
}
