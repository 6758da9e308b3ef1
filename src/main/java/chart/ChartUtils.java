/*
 * Static helpers for chart layouts: weighted LinearLayout parameters, a rounded solid-color
 * background, and the largest value across nested lists.
 */
package chart;

import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout.LayoutParams;

import java.util.List;

public class ChartUtils {
	/**
	 * A zero width with a weight makes a horizontal LinearLayout split its width by weight.
	 */
	public static LayoutParams weightedWidth(final float weight) {
		return new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight);
	}

	/**
	 * A zero height makes a vertical LinearLayout split its height by weight.
	 */
	public static LayoutParams weightedHeight(final float weight) {
		return new LayoutParams(LayoutParams.MATCH_PARENT, 0, weight);
	}

	public static GradientDrawable roundedBackground(final int color, final int cornersRadius) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(cornersRadius);
		return shape;
	}

	public static int maxValue(final List<List<Integer>> values) {
		int maxValue = 0;
		for (List<Integer> list : values) {
			for (int item : list) maxValue = Math.max(maxValue, item);
		}
		// Never returns less than 1. Example: [[0,-2],[]] returns 1.
		return Math.max(maxValue, 1);
	}
}
