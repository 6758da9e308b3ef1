/*
 * Places its children in a zigzag, a V or a straight stack. Each cell is a percentage of the
 * layout width and keeps the first child's aspect ratio. The constructors read the attributes
 * once, and computeSpacing turns cell size and pattern into the x and y steps that onMeasure and
 * both layout methods share. In beehive mode, onMeasure sizes the cells and onLayout positions the
 * children directly. Otherwise a one-shot pre-draw pass rewrites each child's margins and the
 * padding, and the inherited FrameLayout layout then produces the arrangement.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.dorvera.businessup.R;

import app.Attributes;
import eu.jalvirix.dailycompanion.application.DailyApplication;

//ATTENZIONE: RIUTILIZZABILE MA NON CONFIGURABILE, ALCUNI VALORI SONO IMPOSTATI A MANO NEI CALCOLI (vedi offset)
public class BeehiveLayout extends FrameLayout {
	/**
	 * Only orientation 0 is horizontal; any other value lays the children out as rows.
	 */
	private static final int	ORIENTATION_HORIZONTAL	= 0, PATTERN_BEEHIVE_SINGE_STEP = 0,
			PATTERN_BEEHIVE_MULTI_STEP = 1, PATTERN_STACKED = 2, PATTERN_BEEHIVE_CONDENSED = 3;
	/**
	 * Always true in the layout editor; otherwise read from attribute index 7.
	 */
	private boolean			beehiveEnabled			= false;
	private int				direction, orientation, pattern, screenSizePercent, topOffset, leftOffset, cellWidth, cellHeight, cellSpacingX, cellSpacingY;

	/**
	 * A fixed pixel amount subtracted from the extra top shift used when staggered is set.
	 * Staggered is only read for horizontal orientation.
	 */
	private int staggerAmount = 30;
	private boolean staggered;

	/**
	 * Skips readAttributes, so every attribute field keeps its Java default: beehive mode is off
	 * and screenSizePercent is 0.
	 */
	public BeehiveLayout(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// In margin mode the real width is known only after layout. The listener therefore
		// computes the cell width there, removes itself so it runs once, and rewrites the margins;
		// returning true lets that frame draw.
		if (!beehiveEnabled) {
			ViewTreeObserver vto = getViewTreeObserver();
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					cellWidth = (int) (getWidth() * (BeehiveLayout.this.screenSizePercent / 100f));

					getViewTreeObserver().removeOnPreDrawListener(this);
					relayout();
					return true;
				}
			});
		}
	}

	/**
	 * Derives the cell height from the first child's current size, so at least one child with a
	 * non-zero width is required. For a 200 by 100 child and a cell width of 300, the height is
	 * 150.
	 */
	private void relayout() {
		int firstChild = 0;
		int cellWidth2 = cellWidth;
		int cellHeight2 = (int) (getChildAt(firstChild).getHeight() * (cellWidth2 / (float) getChildAt(firstChild).getWidth()));
		// Direction 1 gives offset 0, so even-indexed children sit on the base line and odd ones
		// are shifted; any other direction swaps them.
		int dirOffset = direction == 1 ? 0 : 1;
		computeSpacing(cellWidth2, cellHeight2);
		if (orientation == ORIENTATION_HORIZONTAL)
			layoutColumns(cellWidth2, cellHeight2, dirOffset);
		else
			layoutRows(cellWidth2, cellHeight2, dirOffset);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (beehiveEnabled) {
			int dirOffset = direction == 1 ? 0 : 1;
			if (orientation == ORIENTATION_HORIZONTAL)
				layoutColumns(cellWidth, cellHeight, dirOffset);
			else
				layoutRows(cellWidth, cellHeight, dirOffset);
		} else {
			super.onLayout(changed, l, t, r, b);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int count = getChildCount();
		if (beehiveEnabled && count > 0) {
			// Example: width 1000 at 30 percent gives cells 300 wide. A first child measured 200
			// by 100 then gives height 150, and the 30-degree pattern gives steps of 225 across
			// and 85 down when there are no offsets.
			cellWidth = (int) (widthSize * (screenSizePercent / 100f));
			int maxHeight = 0;
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				child.setSoundEffectsEnabled(false);
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			}
			View child0 = getChildAt(0);
			int childWidth = child0.getMeasuredWidth();
			int childHeight = child0.getMeasuredHeight();
			cellHeight = (int) (childHeight * (cellWidth / (float) childWidth));
			computeSpacing(cellWidth, cellHeight);

			if (orientation == ORIENTATION_HORIZONTAL) {
				// Cells overlap by all but one step, so four cells at step 225 need 75 + 4 * 225 =
				// 975 pixels. In the condensed V the depth is count / 2 steps, one less for an
				// even count, because the two middle cells share the top row.
				widthSize = (cellWidth - cellSpacingX) + cellSpacingX * count;
				if (pattern == PATTERN_BEEHIVE_CONDENSED) {
					int c = count / 2;
					if (count % 2 == 0)
						c -= 1;
					maxHeight = cellHeight + cellSpacingY * c;
				} else {
					maxHeight = cellHeight + cellSpacingY;
				}
			} else {
				// Rows alternate between two columns, so the width is one cell plus one step
				// whatever the child count.
				widthSize = (cellWidth - cellSpacingX) + cellSpacingX * 2;
				maxHeight = (cellHeight - cellSpacingY) + cellSpacingY * count;
			}
			// Reserves room for the top shift that layoutColumns applies, cellSpacingY minus
			// staggerAmount, plus topOffset.
			if(staggered)
				maxHeight += cellSpacingY + this.topOffset - this.staggerAmount;
			
			int viewWidth = resolveSize(widthSize, widthMeasureSpec);
			int viewHeight = resolveSize(maxHeight, heightMeasureSpec);
			setMeasuredDimension(viewWidth, viewHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private void layoutRows(int cellWidth2, int cellHeight2, int dirOffset) {
		final int childCount = getChildCount();
		// Centres the two-column block horizontally. Each left edge alternates between the padding
		// and the padding plus one step, and each row moves down one step.
		int padding = (getWidth() - ((cellWidth2 - cellSpacingX) + cellSpacingX * 2)) / 2;
		if (beehiveEnabled) {
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				int left = padding + ((i + dirOffset) % 2) * cellSpacingX;
				int top = cellSpacingY * i;
				int right = left + cellWidth;
				int bottom = top + cellHeight;
				child.layout(left, top, right, bottom);
			}
		} else {
			for (int i = 0; i < childCount; i++) {
				LayoutParams lp = new LayoutParams(cellWidth2, cellHeight2);
				View child = getChildAt(i);
				lp.setMargins(((i + dirOffset) % 2) * cellSpacingX, cellSpacingY * i, 0, 0);
				child.setLayoutParams(lp);
			}
			setPadding(padding, 0, 0, 0);
		}
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, Attributes.BeehiveLayout, 0, 0);
		try {
			direction = array.getInt(6, 1);
			orientation = array.getInt(5, ORIENTATION_HORIZONTAL);
			pattern = array.getInt(4, PATTERN_BEEHIVE_SINGE_STEP);
			screenSizePercent = array.getInt(3,
					getResources().getInteger(R.integer.daily_button_screen_size_percentage));
			if (!isInEditMode())
				array.getBoolean(8, false);
			leftOffset = array.getDimensionPixelSize(1, 0);
			topOffset = array.getDimensionPixelSize(2, 0);
			boolean landscape = getResources().getBoolean(R.bool.landscape);
			// In portrait on a tablet the percentage is scaled by 0.8 and truncated back to int,
			// so 33 becomes 26.
			if (!landscape && DailyApplication.tablet)
				screenSizePercent *= .80d;
			if (orientation == ORIENTATION_HORIZONTAL)
				staggered = array.getBoolean(0, false);
			
			beehiveEnabled = isInEditMode() || array.getBoolean(7, false);
		} finally {
			array.recycle();
		}
	}

	public BeehiveLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public BeehiveLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs);
	}

	/**
	 * The diagonal patterns scale the cell by one minus half the sine or cosine of the angle. At
	 * 30 degrees a 300 by 150 cell steps 225 across and 85 down; at 75 degrees it steps 155 across
	 * and 130 down. Stacked places cells edge to edge along the orientation, with the offset as
	 * the gap. An unknown pattern keeps the previous spacing.
	 */
	private void computeSpacing(int cellWidth, int cellHeight) {
		switch (pattern) {
		case PATTERN_BEEHIVE_MULTI_STEP:
			// 75 degrees in radians
			cellSpacingY = (int) (cellHeight * (1d - Math.cos(1.3089969389957472) / 2d)) + topOffset;
			cellSpacingX = (int) (cellWidth * (1d - Math.sin(1.3089969389957472) / 2d)) + leftOffset;
			break;
		case PATTERN_BEEHIVE_SINGE_STEP:
		case PATTERN_BEEHIVE_CONDENSED:
			// 30 degrees in radians
			cellSpacingY = (int) (cellHeight * (1d - Math.cos(0.5235987755982988) / 2d)) + topOffset;
			cellSpacingX = (int) (cellWidth * (1d - Math.sin(0.5235987755982988) / 2d)) + leftOffset;
			break;
		case PATTERN_STACKED:
			cellSpacingY = (orientation == ORIENTATION_HORIZONTAL ? 0 : cellHeight + topOffset);
			cellSpacingX = (orientation == ORIENTATION_HORIZONTAL ? cellWidth + leftOffset : 0);
			break;
		default:
			break;
		}
	}

	private void layoutColumns(int cellWidth2, int cellHeight2, int dirOffset) {
		int childCount = getChildCount();
		// Centres the overlapping row in the current width, using the same total-width formula as
		// onMeasure.
		int padding = (getWidth() - ((cellWidth2 - cellSpacingX) + cellSpacingX * childCount)) / 2;
		if (beehiveEnabled) {
			final int count = getChildCount();
			if (pattern != PATTERN_BEEHIVE_CONDENSED) {
				for (int i = 0; i < count; i++) {
					final View child = getChildAt(i);
					int left = padding + cellSpacingX * i;
					// Children alternate between the base line and one step down. When staggered
					// is set, every child also moves down by cellSpacingY minus staggerAmount.
					int top = (((i + dirOffset) % 2) * cellSpacingY) + (staggered ? this.cellSpacingY - this.staggerAmount : 0);
					int right = left + cellWidth;
					int bottom = top + cellHeight;
					child.layout(left, top, right, bottom);
				}
			} else {
				// The lateral counter starts at minus half the count, and its absolute value sets
				// each child's depth. Five children get tops of 2, 1, 0, 1 and 2 steps. With four,
				// the counter is held back once after the first half, so the tops are 1, 0, 0 and
				// 1 steps.
				boolean progressive = count % 2 == 0;
				int lateral = count / 2;
				if (progressive)
					lateral--;
				lateral = -lateral;
				int length = count;
				for (int i = 0; i < length; i++) {
					View child = getChildAt(i);
					int left = padding + cellSpacingX * i;
					int top = Math.abs(lateral) * cellSpacingY;
					int right = left + cellWidth;
					int bottom = top + cellHeight;
					child.layout(left, top, right, bottom);
					if (progressive)
						if (i == (count / 2) - 1)
							--lateral;
					++lateral;
				}
			}
		} else {
			int length = getChildCount();
			for (int i = 0; i < length; i++) {
				LayoutParams lp = new LayoutParams(cellWidth2, cellHeight2);
				View child = getChildAt(i);
				// Gives the same positions as the direct layout, expressed as margins relative to
				// the padding, so FrameLayout places the children on its next pass.
				lp.setMargins(cellSpacingX * i, ((i + dirOffset) % 2) * cellSpacingY, 0, 0);
				child.setLayoutParams(lp);
			}
			setPadding(padding, staggered ? this.cellSpacingY - this.staggerAmount : 0, 0, 0);
		}

	}
}
