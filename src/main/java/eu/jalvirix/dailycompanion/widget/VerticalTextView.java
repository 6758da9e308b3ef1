/*
 * Text view that draws its text along a straight path in one of four directions, set by the first
 * styled attribute or setDirection: 0 top to bottom, 1 bottom to top, 2 left to right, 3 right to
 * left. onMeasure records the text's bounds and sizes the view from them, swapping width and
 * height for the vertical directions. onDraw centres the path using those same bounds, so a
 * measure pass must come before drawing.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.Attributes;

public class VerticalTextView extends AppCompatTextView
{

	/**
	 * Values other than 0 to 3 measure like the horizontal directions and draw with an empty path.
	 */
	private int direction;
	Rect textBounds = new Rect();

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, Attributes.verticaltextview);
		direction = ta.getInt(0, 0);
		ta.recycle();

		requestLayout();
		invalidate();
	}

	public VerticalTextView(Context context) {
		super(context);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// When the mode is not EXACTLY, the size wraps the text bounds' width plus padding,
			// capped at the limit under AT_MOST.
			result = textBounds.width() + (getPaddingLeft() + getPaddingRight());
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = textBounds.height() + (getPaddingTop() + getPaddingBottom());
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		Path myPath = new Path();
		if (direction == 0) {
			// Direction 0 runs a vertical line centred on the text's bounds. For a 40 by 200 view
			// and bounds 120 wide and 20 tall, x = (40 - 20) >> 1 = 10, and y runs from (200 -
			// 120) >> 1 = 40 to (200 + 120) >> 1 = 160.
			int startX = (getWidth() - textBounds.height()) >> 1;
			int startY = (getHeight() - textBounds.width()) >> 1;
			int endX = (getWidth() - textBounds.height()) >> 1;
			int endY = (getHeight() + textBounds.width()) >> 1;

			myPath.moveTo(startX, startY);
			myPath.lineTo(endX, endY);
		} else if (direction == 1) {
			int startX = (getWidth() + textBounds.height()) >> 1;
			int startY = (getHeight() + textBounds.width()) >> 1;
			int endX = (getWidth() + textBounds.height()) >> 1;
			int endY = (getHeight() - textBounds.width()) >> 1;

			myPath.moveTo(startX, startY);
			myPath.lineTo(endX, endY);
		} else if (direction == 2) {
			int startX = (getWidth() - textBounds.width()) >> 1;
			int startY = (getHeight() + textBounds.height()) >> 1;
			int endX = (getWidth() + textBounds.width()) >> 1;
			int endY = (getHeight() + textBounds.height()) >> 1;

			myPath.moveTo(startX, startY);
			myPath.lineTo(endX, endY);
		} else if (direction == 3) {
			int startX = (getWidth() + textBounds.width()) >> 1;
			int startY = (getHeight() - textBounds.height()) >> 1;
			int endX = (getWidth() - textBounds.width()) >> 1;
			int endY = (getHeight() - textBounds.height()) >> 1;
			myPath.moveTo(startX, startY);
			myPath.lineTo(endX, endY);
		}

		getPaint().setColor(getCurrentTextColor());
		canvas.drawTextOnPath(getText().toString(), myPath, 0, 0, getPaint());
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		getPaint().getTextBounds(getText().toString(), 0, getText().length(), textBounds);
		if (direction == 2 || direction == 3) {
			setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
		} else if (direction == 0 || direction == 1) {
			// Vertical directions swap the axes: the width is the text's height plus top and
			// bottom padding, and the height is its width plus left and right padding.
			setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
		} else {
			setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
		}
	}

	public void setDirection(int direction) {
		this.direction = direction;
		requestLayout();
		invalidate();
	}
}
