/*
 * Draws an image with a coloured badge showing a positive count, shaped as a rounded rectangle or
 * a circle. The constructors read the attributes once through init. setCount keeps hasCount and
 * countText in step, and onDraw calls drawLabel after the image. The badge's size and position are
 * fractions of the canvas, so it scales with the view.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.Attributes;

public class CountLabelImageView extends ImageView {
	public enum Shape {
		CIRCLE, RECT
	}

	private static int	DEFAULT_LABEL_COLOR	= Color.parseColor("#F94352");

	private Paint		fillPaint			= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private Paint		textPaint			= new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	private RectF		labelRect = new RectF(), textBounds	= new RectF();

	private float       widthRatio			= 0.27f, heightRatio = 0.2f, offsetX, offsetY;
	private boolean		styled, hasCount, hasBorder;
	private String		countText;
	private int			labelColor, borderColor, borderWidth = 1;
	private Shape		shape				= Shape.RECT;

	public CountLabelImageView(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		readAttributes(context, attrs);
		initPaints();
	}

	/**
	 * Colour, ratios, offsets, border and initial count are read only when attribute index 9 is
	 * true. Ratios are whole percentages, so 27 becomes 0.27, and the default 50 percent offsets
	 * put the badge's top-left corner at the view centre. A border is enabled only for a width
	 * above zero.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, Attributes.CountLabelImageView, 0, 0);
			try {
				styled = array.getBoolean(9, false);
				if (styled) {
					labelColor = array.getColor(2, DEFAULT_LABEL_COLOR);
					widthRatio = (array.getInt(8, 27)) / 100f;
					heightRatio = (array.getInt(4, 20)) / 100f;
					offsetX = (array.getInt(5, 50)) / 100f;
					offsetY = (array.getInt(6, 50)) / 100f;
					borderWidth = array.getDimensionPixelSize(1, 0);
					shape = array.getInt(7, 0) == 0 ? Shape.RECT : Shape.CIRCLE;

					setCount(array.getInt(3, 0));

					if (borderWidth > 0) {
						hasBorder = true;
						borderColor = array.getColor(0, Color.WHITE);
					}
				} else {
					setCount(0);
				}
			} finally {
				array.recycle();
			}
		} else {
			labelColor = DEFAULT_LABEL_COLOR;
			hasBorder = false;
			borderColor = Color.WHITE;
		}
	}

	public CountLabelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawLabel(canvas);
	}

	/**
	 * Example for a 100 by 100 canvas with default ratios: the rectangle spans 50 to 77 across and
	 * 50 to 70 down, with text size 16. A 2-pixel border insets it to 52 to 75 by 52 to 68, and
	 * the text size becomes 13.
	 */
	protected void drawLabel(@NonNull Canvas canvas) {
		if (hasCount) {
			float labelWidth = canvas.getWidth() * widthRatio;
			float labelHeight = canvas.getHeight() * heightRatio;
			float posX = canvas.getWidth() * offsetX;
			float posY = canvas.getHeight() * offsetY;

			labelRect.left = posX;
			labelRect.top = posY;

			float textSize;
			if (shape == Shape.RECT) {
				textSize = labelHeight * .8f;
				labelRect.right = posX + labelWidth;
				labelRect.bottom = posY + labelHeight;
				if (hasBorder) {
					fillPaint.setColor(borderColor);
					canvas.drawRoundRect(labelRect, 15, 15, fillPaint);
					labelRect.left += borderWidth;
					labelRect.top += borderWidth;
					labelRect.right -= borderWidth;
					labelRect.bottom -= borderWidth;
					labelWidth = labelRect.right - labelRect.left;
					labelHeight = labelRect.bottom - labelRect.top;
					textSize = labelHeight * .85f;
					fillPaint.setColor(labelColor);
				}
				canvas.drawRoundRect(labelRect, 15, 15, fillPaint);
			} else {
				// The circle's radius comes from the label width, and its centre sits half the
				// label height below posY. With a border, the inner radius shrinks and the text
				// size follows it.
				textSize = labelHeight * .85f;
				float radius = labelWidth / 2;
				int circleRadius = (int) radius;
				if (hasBorder) {
					fillPaint.setColor(borderColor);
					canvas.drawCircle(posX + radius, posY + labelHeight / 2, circleRadius, fillPaint);
					circleRadius -= borderWidth;
					textSize = circleRadius * 1.6f;
					fillPaint.setColor(labelColor);
				}
				canvas.drawCircle(posX + radius, posY + labelHeight / 2, circleRadius, fillPaint);
			}
			// textBounds first holds the text width and height, then its left and top are set to
			// centre the text within the label size. The baseline is that top minus the negative
			// ascent. For circles only labelRect's left and top change, which is all this step
			// reads.
			textPaint.setTextSize((int) textSize);
			textBounds.right = textPaint.measureText(countText, 0, countText.length());
			textBounds.bottom = textPaint.descent() - textPaint.ascent();
			textBounds.left = labelRect.left + (labelWidth - textBounds.right) / 2.0f;
			textBounds.top = labelRect.top + (labelHeight - textBounds.bottom) / 2.0f;
			canvas.drawText(countText, textBounds.left, textBounds.top - textPaint.ascent(), textPaint);
		}
	}

	/**
	 * invalidate schedules a redraw, so a new count, or a hidden badge for zero or below, shows at
	 * once.
	 */
	public void setNotificationCount(final int count) {
		setCount(count);
		invalidate();
	}

	private void initPaints() {
		if (!styled)
			return;
		fillPaint.setColor(labelColor);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		labelRect = new RectF(0, 0, 0, 0);
	}

	/**
	 * A count of zero or below clears countText and hasCount together, so drawLabel never measures
	 * a null string.
	 */
	private void setCount(int count) {
		hasCount = count > 0;
		countText = hasCount ? Integer.toString(count) : null;
	}

	public CountLabelImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
}
