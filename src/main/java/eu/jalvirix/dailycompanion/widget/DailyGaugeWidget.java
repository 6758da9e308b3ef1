/*
 * Draws a square gauge whose colored arc sweeps up to 270 degrees clockwise from the 135-degree
 * start, with a tick at each configured threshold. configure sets the range, thresholds and
 * colors, and setGaugeValue does nothing until configure has run. setGaugeValue clamps the value,
 * turns it into a target angle and posts frameUpdater. frameUpdater calls advanceAnimation about
 * every 15 ms, moving drawAngle and currentValue along a damped spring until isAtTarget holds.
 * Each time currentValue passes the next threshold, the arc color blends over about ten frames
 * toward that band's color; onDraw paints only while both configured and thresholdEnabled are set.
 */
package eu.jalvirix.dailycompanion.widget;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.log.Logger;
import savedstate.SparseSavedState;
import app.Attributes;
import common.check.ColorArrayCheck;

import com.dorvera.businessup.R;

/**
 * Base gauge widget, controls style, animation, min and max values
 */
public class DailyGaugeWidget extends LinearLayout
{
	/**
	 * 3 selects the ring background and child-state saving in applyStyle; other values (1 from the
	 * constructors) enable thresholds.
	 */
	private int gaugeStyle;
	private boolean paintsInitialized;
	
	/**
	 * Share of the color transition still to go: 1 means none done, lowered by 0.1 each frame
	 * while thresholdCrossed; the evaluator fraction is 1 - colorBlend.
	 */
	private float colorBlend;
	private double targetAngle;
	private double targetValue;
	/**
	 * Value whose crossing, in the current direction, switches colorIndex; it is minValue or
	 * maxValue when no threshold lies ahead.
	 */
	private double nextThreshold;
	
	/**
	 * Sweep in degrees actually drawn; it follows targetAngle and is not snapped to it when the
	 * animation settles.
	 */
	private float drawAngle;
	private boolean increasing;
	private boolean thresholdCrossed;
	/**
	 * updateNextThreshold takes the first or last match, which is the nearest one only if these
	 * are ascending; colors holds one more entry, one per band.
	 */
	private int[] thresholds;
	private float[] thresholdAngles;
	private RectF tickRect;
	private Paint tickFillPaint;
	private Paint tickStrokePaint;
	private RectF arcRect;
	private Paint arcPaint;
	/**
	 * Read by frameUpdater and onDraw on the UI thread while configure and setGaugeValue lock on
	 * this.
	 */
	private volatile boolean configured;
	private volatile boolean thresholdEnabled;
	private double maxValue = 100;
	private double minValue = 0;
	private int[] defaultColors = {Color.parseColor("#CC0000"), Color.parseColor("#FF9900")};

	/**
	 * Animated value, driven by the same spring as drawAngle but separately; threshold crossings
	 * are tested against it.
	 */
	private double currentValue = 0;
	private double valueVelocity = 0;
	
	private int[] colors  = defaultColors;
	
	private int currentColor;
	
	/**
	 * colorIndex to adopt once nextThreshold is crossed.
	 */
	private int nextThresholdIndex = 0;
	private int colorIndex = 0;
	/**
	 * Starts at 0, so the first frame's elapsed time hits the 50 ms cap.
	 */
	private long lastFrameTime = 0;
	private double angleVelocity = 0.0;

	/**
	 * Each frame a velocity gains 0.85 times the remaining distance and then keeps 70% of itself.
	 */
	private double accelerationFactor = 0.85;
	private double dampingFactor = 0.3;

	private ArgbEvaluator colorEvaluator = new ArgbEvaluator();
	private int fromColor;
	private volatile boolean detached;

	/**
	 * Settling limits used by isAtTarget: speed below 1.1 degrees per second and distance within
	 * 0.05 degrees.
	 */
	float maxSettleVelocity = 1.1f;
	float settleTolerance = .05f;
	
	public DailyGaugeWidget(Context context)
	
	{
		this(context, 1);
	}

	public DailyGaugeWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Attributes are read first so applyStyle sees the right gaugeStyle.
		readStyleAttributes(attrs);
		applyStyle();
	}

	public DailyGaugeWidget(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readStyleAttributes(attrs);
		applyStyle();
	}

	public void setGaugeStyle(int gaugeStyle)
	{
		this.gaugeStyle = gaugeStyle;

		applyStyle();
	}

	public DailyGaugeWidget(Context context, int gaugeStyle)
	{
		super(context);

		setGaugeStyle(gaugeStyle);
	}

	@Override
	protected void dispatchRestoreInstanceState(@NonNull SparseArray<Parcelable> container)
	{
		// Only this view's own state goes through the container; the children's states travel
		// inside the SparseSavedState built by onSaveInstanceState.
		dispatchThawSelfOnly(container);
	}

	@Override
	protected void dispatchSaveInstanceState(@NonNull SparseArray<Parcelable> container)
	{
		dispatchFreezeSelfOnly(container);
	}

	
	@Override
	protected void onDetachedFromWindow()
	{

		super.onDetachedFromWindow();
		// A frameUpdater run that is already queued sees this flag and neither re-posts nor
		// invalidates.
		detached = true;
		removeCallbacks(frameUpdater);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{

		super.onDraw(canvas);
		if(configured && thresholdEnabled)
		{

			float side = getWidth(); 
			float[] angles = thresholdAngles;
			int[] colors = this.colors;
			
			canvas.save();

			// All geometry is in 0..1 units of the width; onMeasure keeps the view square, so
			// height matches.
			canvas.scale(side, side);

			// The arc is painted first so the ticks sit on top of it.
			this.drawGaugeArc(canvas);
			this.drawThresholdTicks(canvas, angles, colors);

			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthSize == 0 && heightSize == 0)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// The smaller side wins, e.g. 300 by 500 is measured as an exact 300 by 300 square.
		int size = Math.min(widthSize, heightSize);

		int w = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

		super.onMeasure(w, h);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// Expects the SparseSavedState produced by onSaveInstanceState.
		SparseSavedState savedState = (SparseSavedState) state;

		super.onRestoreInstanceState(savedState.getSuperState());

		for (int i = 0; i < getChildCount(); ++i)
			getChildAt(i).restoreHierarchyState(savedState.sparseArray);
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		SparseSavedState savedState = new SparseSavedState(superState);
		savedState.sparseArray = new SparseArray<>();

		for (int i = 0; i < getChildCount(); ++i)
			getChildAt(i).saveHierarchyState(savedState.sparseArray);

		return savedState;
	}

	public synchronized void setGaugeValue(double value, int duration)
	{
		if(!configured)
		{
			return;
		}

		if(value == targetValue)
		{
			return;
		}

		// A new target restarts the spring from rest at the current drawAngle, and the pending
		// frame is removed so only one loop runs.
		angleVelocity = 0;
		valueVelocity = 0;
		
		removeCallbacks(frameUpdater);
		int position;
		// Out-of-range values go to the arc ends; otherwise the angle is truncated, e.g. min 0,
		// max 100: value 50 gives 135 degrees and 33.3 gives 89.
		if ((value - maxValue) >= 0)
		{
			targetValue = maxValue;
			position = 270;
		}
		else if ((minValue - value) >= 0)
		{
			position = 0;
			targetValue = minValue;
		}
		else
		{
			// Map the value onto the 270 degree arc
			position = (int) ((270 * (value - minValue) / (maxValue - minValue)));
			targetValue = value;
		}
		
		this.targetAngle = position;
		Logger.logSilent("GAUGE_VALUE", "--- --- --- --- ---");
		Logger.logSilent("GAUGE_VALUE", "Value: " + value);
		Logger.logSilent("GAUGE_VALUE", "Max: " + maxValue);
		Logger.logSilent("GAUGE_VALUE", "Min: " + minValue);
		Logger.logSilent("GAUGE_VALUE", "Draw position: " + drawAngle);
		Logger.logSilent("GAUGE_VALUE", "Current target position: " + targetAngle);
		Logger.logSilent("GAUGE_VALUE", "Current value: " + currentValue);
		Logger.logSilent("GAUGE_VALUE", "New value: " + targetValue);
		
		// Direction comes from the animated currentValue, so a change made mid-animation can
		// reverse it.
		increasing = targetValue > currentValue;
		
		if(increasing)
		{
			Logger.logSilent("GAUGE_VALUE", "Value increasing");
		}
		else
		{
			Logger.logSilent("GAUGE_VALUE", "Value decreasing");
		}

		updateNextThreshold(increasing);
		// The blend starts from the color now on screen.
		colorBlend = 1.0f;
		fromColor = currentColor;
		
		post(frameUpdater);
		return;
	}
	
	/**
	 * Example with thresholds {30, 70}: at 50 going up, nextThreshold is 70 with index 2; going
	 * down, 30 with index 0.
	 */
	private void updateNextThreshold(boolean increasing)
	{
		int length = thresholds.length;
		if(increasing)
		{
			int i;
			for(i = 0; i < length; i++)
			{
				Logger.logSilent("GAUGE_VALUE", "INCREASE -> CurrentV: " + currentValue + " <= threshold: " + thresholds[i] + " = " + (currentValue <= thresholds[i]));
				if(currentValue <= thresholds[i])
				{
					break;
				}
			}
			// No threshold ahead: the range end is the target and index length selects the last
			// color.
			if(i == length)
			{
				nextThreshold = (float) maxValue;
				nextThresholdIndex = length;
			}
			else
			{
				nextThreshold = thresholds[i];
				nextThresholdIndex = i + 1;
			}
		}
		else
		{
			int i;
			for(i = length -1; i >= 0; i--)
			{
				Logger.logSilent("GAUGE_VALUE", "DECREASE -> CurrentV: " + currentValue + " >= threshold: " + thresholds[i] + " = " + (currentValue >= thresholds[i]));
				if(currentValue >= thresholds[i])
				{
					break;
				}
			}
			if(i == -1)
			{
				nextThreshold = (float) minValue;
				nextThresholdIndex = 0;
			}
			else
			{
				nextThreshold = thresholds[i];
				nextThresholdIndex = i;
			}
		}
		
	}

	private boolean isAtTarget()
	{
		return Math.abs(angleVelocity) < maxSettleVelocity && Math.abs(targetAngle - drawAngle) <= settleTolerance;
	}
	
	private void resetColorTransition()
	{
		thresholdCrossed = false;
		// Snaps to the band color; fromColor follows, so a later crossing blends from here.
		currentColor = fromColor = colors[colorIndex];
		colorBlend = 1.0f;
	}

	/**
	 * Called once settled, after currentValue was forced to targetValue; a threshold passed by
	 * that jump switches the color at once, without a blend.
	 */
	private boolean advanceColorIfCrossed()
	{
		if ((increasing && (currentValue - nextThreshold) > 0) || (!increasing && (nextThreshold - currentValue) > 0))
		{
			if(colorIndex != nextThresholdIndex)
			{
				colorIndex = nextThresholdIndex;
				resetColorTransition();
				return true;
			}
		}
		return false;
	}
	
	private Runnable frameUpdater = new Runnable()
	{

		@Override
		public void run()
		{
			if(configured && thresholdEnabled)
			{
				boolean requeue = false;
	
				float[] angles = thresholdAngles;
				int[] colors = DailyGaugeWidget.this.colors;
		
				long now = AnimationUtils.currentAnimationTimeMillis();
		
				advanceAnimation(now, angles, colors);
	
				if (!isAtTarget())
				{
					requeue = true;
				}
				else
				{
					// Only the value is snapped; drawAngle stays where the spring left it.
					currentValue = targetValue;
					// Otherwise any half-finished blend is completed at once.
					if(!advanceColorIfCrossed() && colorBlend != 1.0f)
					{
						resetColorTransition();
					}			
				}
				
				if (!detached)
				{
					if (requeue && configured && thresholdEnabled)
					{
						postDelayed(this, 15);
					}
					invalidate();
				}
			}
		}

	};

	private void advanceAnimation(long now, float[] angles, int[] colors)
	{
		// Capping elapsed at 50 ms stops long gaps from making a large jump.
		long elapsed = Math.min(now - lastFrameTime, 50);
		//Velocity += (Target - Current) × Acceleration Factor
		angleVelocity += (targetAngle - drawAngle) * accelerationFactor;
		//Velocity = Velocity × Damping Factor
		angleVelocity *= (1 - dampingFactor);
		// Example: drawAngle 0, target 135, velocity 0: velocity becomes 135 * 0.85 * 0.7 = 80.3
		// degrees per second, and 15 ms moves the arc about 1.2 degrees.
		drawAngle = (float) (drawAngle + angleVelocity * elapsed / 1000); // speed * deltaTime
		lastFrameTime = now;

		valueVelocity += (targetValue - currentValue) * accelerationFactor;
		//Velocity = Velocity × Damping Factor
		valueVelocity *= (1 - dampingFactor);
		currentValue = currentValue + (valueVelocity * elapsed / 1000);
		
		// At most one threshold is handled per frame; the next one is searched from the new
		// currentValue.
		if((increasing && (currentValue - nextThreshold) > 0) || (!increasing && (nextThreshold - currentValue) > 0))
		{
			if(increasing)
			{
				Logger.logSilent("GAUGE_VALUE", "Threshold is crossed(increasing): "+ currentValue + " - " + nextThreshold + " > 0.1");
			}
			else
			{
				Logger.logSilent("GAUGE_VALUE", "Threshold is crossed(decreasing): "+ nextThreshold + " - " + currentValue + " > 0.1");
			}
			thresholdCrossed = true;
			colorIndex = nextThresholdIndex;
			updateNextThreshold(increasing);
		}

		if(thresholdCrossed)
		{
			// Fractions 0, 0.1, 0.2 and so on; once colorBlend reaches zero, resetColorTransition
			// lands on the band color.
			currentColor = (Integer)colorEvaluator.evaluate(1 - colorBlend, fromColor, colors[colorIndex]);
			colorBlend -= 0.1f;
			if(colorBlend <= 0)
			{
				resetColorTransition();
			}
		}
	}
	
	private void initPaints()
	{
		if (!paintsInitialized)
		{
			// Unit coordinates: a thin tick just under the top edge, centered horizontally.
			tickRect = new RectF(0.49f, 0.057f, 0.51f, 0.156f);

			tickFillPaint = new Paint();
			tickFillPaint.setStyle(Paint.Style.FILL);

			tickStrokePaint = new Paint();
			tickStrokePaint.setStyle(Paint.Style.STROKE);
			tickStrokePaint.setColor(0xff000000);
			tickStrokePaint.setAntiAlias(true);
			tickStrokePaint.setDither(true);
			tickStrokePaint.setStrokeWidth(0.01f);
			
			// The arc is inset 0.11 on every side, with a stroke width of 0.075.
			arcRect = new RectF(0.11f, 0.11f, 0.89f, 0.89f);
			arcPaint = new Paint();
			arcPaint.setAntiAlias(true);
			arcPaint.setStyle(Paint.Style.STROKE);
			arcPaint.setStrokeWidth(0.075f);
			
			paintsInitialized = true;
		}
	}

	private void applyStyle()
	{
		initPaints();
		
		// Style 3 leaves thresholdEnabled as it was; configure can still set it.
		int backgroundResource = gaugeStyle == 3 ? R.drawable.dse_gauge_bg : R.drawable.ext_dash_big_widget_bg;

		setBackground(ContextCompat.getDrawable(getContext(), backgroundResource));
		
		if (gaugeStyle == 3)
		{
			setSaveEnabled(true);
		}
		else
		{
			thresholdEnabled = true;
		}
	}

	private void readStyleAttributes(AttributeSet attrs)
	{
		if (attrs != null)
		{
			Context context = getContext();

			TypedArray a = context.obtainStyledAttributes(attrs, Attributes.DSEPropertyWidget, 0, 0);


			// The boolean at index 2 selects style 3.
			boolean ringStyle = a.getBoolean(2, false);

			gaugeStyle = ringStyle ? 3 : 1;

			a.recycle();
		}
		else
		{
			gaugeStyle = 1;
		}
	}

	public void configure(double min, double max, int[] thresholds, int[] colors, boolean thresholdEnabled)
	{
		
		synchronized (this)
		{
			// configured stays false while fields change, so setGaugeValue, onDraw and
			// frameUpdater skip this window.
			this.configured = false;
			this.thresholdEnabled = thresholdEnabled;
			
			removeCallbacks(frameUpdater);
	
			maxValue = max;
			minValue = min;
	
			if(this.thresholdEnabled)
			{
				// E.g. two thresholds need three colors: below, between and above.
				ColorArrayCheck.checkEquals("Threshold colors' array length must be thresholds' array length + 1 ", thresholds.length + 1, colors.length);
				
				this.colors = colors;
				this.thresholds = thresholds;
				this.thresholdAngles = new float[thresholds.length];
				
				double range = (maxValue - minValue);
				for(int i = 0; i < thresholds.length; i++)
				{
					// E.g. min 0, max 200, threshold 50: 270 * 50 / 200 = 67.5 degrees.
					thresholdAngles[i] = (float) (270d * (thresholds[i] - minValue) / range);
				}
				// colorIndex, currentValue and drawAngle keep their earlier values.
				currentColor = fromColor = this.colors[0];
			}
			this.configured = true;
	
			invalidate();
		}

	}

	private void drawThresholdTicks(Canvas canvas, float[] angles, int[] colors)
	{
		if(angles != null && angles.length > 0)
		{
			// Rotations build on each other, so each step turns only by the difference from the
			// previous tick.
			int previousAngle = 0;
			int currentAngle = 0;
			for(int i = 0; i < angles.length; i++)
			{
				// The tick rests at the top; subtracting 135 places gauge angle 0 at the arc start
				// of 135 degrees.
				currentAngle = ((int) angles[i]) - 135;
				canvas.rotate(currentAngle - previousAngle, .5f, .5f);
				
				// Tick i gets the color of the band below it.
				tickFillPaint.setColor(colors[i]);
	
				canvas.drawRoundRect(tickRect, .02f, .02f, tickFillPaint);
				canvas.drawRoundRect(tickRect, .02f, .02f, tickStrokePaint);
	
				previousAngle = currentAngle;
			}
			
			// Undoes the total turn, which equals the last tick's angle.
			canvas.rotate(-currentAngle, .5f, .5f);
		}
	}
	
	private void drawGaugeArc(Canvas canvas)
	{
		arcPaint.setColor(currentColor);
		// Sweeps clockwise from 135 degrees by the animated drawAngle.
		canvas.drawArc(arcRect, 135, drawAngle, false, arcPaint);

	}
}
