/*
 * Draws one dial-pad key as a custom view: an optional rounded background, then either a centred
 * bitmap icon or a main string with a half-size subscript beside it. Settings come from XML
 * attributes through readAttributes or from the ten-argument constructor, and both paths install
 * the touch listener that drives the pressed flag. onDraw reads the shared colour, text and icon
 * fields on every frame, and onMeasure derives the height from the width and aspectRatio.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.Attributes;
import app.storage.TypefaceCache;
import app.log.Logger;

public class DialPadButton extends View
{
    public enum ButtonAction
    {
        VALUE,
        CALL,
        DELETE
    }

    /**
     * Default height-to-width ratio used when the XML attribute is absent; a 200 px wide button
     * measures (int)(200 * 0.5198556) = 103 px tall.
     */
    public static float defaultAspectRatio = 0.5198556f;

    private static float sizeScale = 0.7f;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL by the touch listener;
     * drawBackground uses it to pick the second colour of the active pair.
     */
    private boolean pressed = false;

    /**
     * Background colour pairs: the first colour is used at rest and the second while pressed. The
     * selected pair applies only when the view is selected and both selected colours are non-zero.
     */
    private int selectedColor1;
    private int selectedColor2;
    private int normalColor1;
    private int normalColor2;
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();
    private int mainColor;
    private Paint textPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Rect textBounds = new Rect();

    private Drawable icon;
    private String mainValue;
    private String subscriptValue;

    private ButtonAction action;

    private int subscriptColor;

    //keep proportion height = aspectRatio * width;
    private float aspectRatio;

    private String typefaceName;
    private float textSizeRatio;

    public DialPadButton(Context context)
    {
        super(context);
    }

    /**
     * Centres mainValue using its measured glyph bounds, then draws subscriptValue at half the
     * size on the same baseline. Example: a 200 px canvas and bounds 40 px wide with left 2 give
     * textX = 100 - 20 - 2 = 78, so the subscript starts at x 156.
     */
    private void drawMainText(Canvas canvas)
    {
        textPaint.setStyle(Paint.Style.FILL);
        if(typefaceName != null)
            textPaint.setTypeface(TypefaceCache.getTypefaceByName(typefaceName));
        textPaint.setColor(mainColor);

        Logger.logSilent("mytag", "mainChar: " + mainValue + " - canvas height: " + canvas.getHeight() + " txt ratio: " + textSizeRatio);

        textPaint.setTextSize(canvas.getHeight() * textSizeRatio);
        textPaint.setTextAlign(Paint.Align.LEFT);

        int h = canvas.getHeight(), w = canvas.getWidth();
        textPaint.getTextBounds(mainValue, 0, mainValue.length(), textBounds);
        // Subtracting the bounds' left and bottom offsets centres the visible glyphs rather than
        // the pen origin.
        float textX = (w / 2f - textBounds.width() / 2f) - textBounds.left;
        float textY = (h / 2f + textBounds.height() / 2f) - textBounds.bottom;

        canvas.drawText(mainValue, textX, textY, textPaint);

        textPaint.setColor(subscriptColor);
        textPaint.setTextSize(textPaint.getTextSize() / 2);

        canvas.drawText(subscriptValue, textX * 2, textY, textPaint);
    }

    /**
     * Scales the icon's bitmap to sizeScale of the shorter canvas side, keeping its proportions,
     * and centres it. For a 200 x 103 canvas and a 48 x 48 icon this is 72 x 72 px, drawn at (64,
     * 15). The icon must be a BitmapDrawable for the cast to succeed.
     */
    private void drawIcon(Canvas canvas)
    {
        int scaledWidth = computeIconWidth(canvas.getWidth(), canvas.getHeight(), icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        int scaledHeight = computeSquareSize(canvas.getWidth(), canvas.getHeight());

        Bitmap bm = Bitmap.createScaledBitmap(((BitmapDrawable) icon).getBitmap(), scaledWidth, scaledHeight, false);

        canvas.drawBitmap(bm,
                (canvas.getWidth() - scaledWidth) / 2,
                (canvas.getHeight() - scaledHeight) / 2,
                new Paint());
    }

    /**
     * Get action type
     * @return action type
     */
    public ButtonAction getAction()
    {
        return action;
    }

    public String getMainValue()
    {
        return mainValue;
    }

    public String getSubscriptValue()
    {
        return subscriptValue;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The background is drawn only when both normal colours are non-zero, so unset colour
        // attributes mean no background; a non-null icon replaces the text entirely.
        if(normalColor1 != 0 && normalColor2 != 0)
            drawBackground(canvas);

        if(icon != null)
            drawIcon(canvas);
        else
            drawMainText(canvas);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the width chosen by the parent and replaces the height with width * aspectRatio,
        // truncated to int.
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * aspectRatio));
    }

    public void setAspectRatio(float aspectRatio)
    {
        this.aspectRatio = aspectRatio;
        invalidate();
    }

    public void setMainChar(String mainChar)
    {
        mainValue = mainChar;
        invalidate();
    }

    public void setSelectedbackgroundColors(int color1, int color2)
    {
        selectedColor1 = color1;
        selectedColor2 = color2;
    }

    public void setTxtSizeRatio(float txtSizeRatio)
    {
        textSizeRatio = txtSizeRatio;
        // Values outside 0..1 fall back to 1, so both 1.5 and -0.2 become 1.
        if(textSizeRatio > 1 || textSizeRatio < 0)
            textSizeRatio = 1;
        invalidate();
    }

    /**
     * Reads the styleable by index: 0 aspect ratio, 1 and 2 normal colours, 3 main value, 4 main
     * colour, 5 icon, 6 subscript, 7 subscript colour, 8 typeface name.
     */
    private void readAttributes(Context context, AttributeSet attrs)
    {
        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, Attributes.DialPadButtonWidgetProperties, 0, 0);

        try
        {
            mainValue = typedArray.getString(3);

            // Missing strings default to "0" and "", so on this path drawMainText gets non-null
            // text to measure.
            if(mainValue == null)
                mainValue = "0";

            subscriptValue = typedArray.getString(6);
            if(subscriptValue == null)
                subscriptValue = "";

            mainColor = typedArray.getColor(4, Color.WHITE);
            subscriptColor = typedArray.getColor(7, Color.WHITE);

            normalColor1 = typedArray.getColor(1, 0);
            // Selected colours start equal to the normal ones, so selection changes nothing until
            // setSelectedbackgroundColors is called.
            selectedColor1 = normalColor1;
            normalColor2 = typedArray.getColor(2, 0);
            selectedColor2 = normalColor2;

            icon = typedArray.getDrawable(5);
            typefaceName = typedArray.getString(8);

            aspectRatio = typedArray.getFloat(0, DialPadButton.defaultAspectRatio);
        } finally
        {
            typedArray.recycle();
        }

        setupTouchListener();
    }

    /**
     * Dial pad button
     * @param context - activity context
     * @param mainValue - main value (ex. 9)
     * @param subscriptValue - subscript value (ex. W)
     * @param mainColor - main value color
     * @param subscriptColor - subscript value color
     * @param selectedColor1 - selected gradient color 1
     * @param selectedColor2 - selected gradient color 2
     * @param icon - icon drawable
     * @param typefaceName - typeface name
     * @param action - button action
     */
    public DialPadButton(Context context, String mainValue, String subscriptValue, int mainColor, int subscriptColor,
                         int selectedColor1, int selectedColor2, Drawable icon, String typefaceName, ButtonAction action)
    {
        super(context);
        this.mainValue = mainValue;
        this.subscriptValue = subscriptValue;
        this.mainColor = mainColor;
        this.subscriptColor = subscriptColor;
        this.selectedColor1 = selectedColor1;
        this.normalColor1 = selectedColor1;
        this.selectedColor2 = selectedColor2;
        this.normalColor2 = selectedColor2;
        this.icon = icon;
        this.typefaceName = typefaceName;
        this.action = action;
        setupTouchListener();
    }

    private void setupTouchListener()
    {
        // Both configuring paths call this, so it also resets textSizeRatio to 1.
        textSizeRatio = 1f;

        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Presses are tracked only when a click listener is registered. Returning false
                // leaves the event to the view's normal handling, so clicks still fire.
                if (hasOnClickListeners())
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            pressed = true;
                            invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            pressed = false;
                            invalidate();
                            break;
                    }
                }
                return false;
            }
        });
    }

    private void drawBackground(Canvas canvas)
    {
        if(isSelected() && selectedColor1 != 0 && selectedColor2 != 0)
            backgroundPaint.setColor(pressed ? selectedColor2 : selectedColor1);
        else
            backgroundPaint.setColor(pressed ? normalColor2 : normalColor1);

        backgroundPaint.setStrokeWidth(10);
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = canvas.getWidth();
        bounds.bottom = canvas.getHeight();
        // Corner radius is a fifth of the height, for example 20.6 px for a 103 px tall button.
        float cornerRadius = canvas.getHeight() * 0.2f;
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);
    }

    public DialPadButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public DialPadButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private int computeIconWidth(int canvasWidth, int canvasHeight, float initialWidth, float initialHeight)
    {
        // A 96 x 48 icon on a 200 x 103 canvas gives 103 * 2 * 0.7 = 144 px of width, while
        // computeSquareSize gives 72 px of height.
        return (int) (Math.min(canvasHeight, canvasWidth) * initialWidth / initialHeight * sizeScale); //keep aspect ratio
    }

    private int computeSquareSize(int canvasWidth, int canvasHeight)
    {
        return (int) (Math.min(canvasHeight, canvasWidth) * sizeScale);
    }
}
