/*
 * Shrinks a text view's font until its text fits the available width and height, never below
 * minTextSize, and can cut the text with an ellipsis when even that size is too tall. A resize is
 * flagged by size or text changes and carried out in onLayout, or run directly from setText at the
 * current view size. originalTextSize holds the size requested through setTextSize.
 * restoreTextSize returns to it before each fit so text can grow back, and resizeText applies its
 * result through super.setTextSize so the stored size is kept.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.Attributes;

import java.util.ArrayList;
import java.util.List;

public class DynamicTextView extends AppCompatTextView
{
    /**
     * Set by onSizeChanged and onTextChanged and cleared at the end of resizeText; it makes
     * onLayout fit again even when the bounds did not change.
     */
    private boolean needsResize = false;
    private float maxTextSize = 0;
    private float minTextSize = 20;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private boolean addEllipsis = true;
    private float originalTextSize;

    private OnResizeListener onResizeListener;

    public DynamicTextView(Context context)
    {
        this(context, null);
    }

    /**
     * Returns to the configured size and resets the cap to it, replacing any value from
     * setMaxTextSize; when originalTextSize is 0 nothing happens.
     */
    public void restoreTextSize()
    {
        if (originalTextSize > 0)
        {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            maxTextSize = originalTextSize;
        }
    }

    /**
     * Returns if the ellipses are to be added
     *
     * @return true if ellipses are set to be added else false
     */
    public boolean getAddEllipsis()
    {
        return addEllipsis;
    }

    /**
     * Returns the maximum text size in pixels.
     *
     * @return maximum text size in pixels
     */
    public float getMaxTextSize()
    {
        return maxTextSize;
    }

    /**
     * Returns the minimum text size in pixels.
     *
     * @return minimum text size in pixels
     */
    public float getMinTextSize()
    {
        return minTextSize;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (changed || needsResize)
        {
            // Compound padding includes any compound drawables, so the fit area excludes them.
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit, getText());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (w != oldw || h != oldh)
            needsResize = true;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
    {
        needsResize = true;
        // Restoring before the next fit lets shorter text grow back toward the configured size.
        restoreTextSize();
    }

    /**
     * Set the ellipsis option
     *
     * @param addEllipsis
     */
    public void setAddEllipsis(boolean addEllipsis)
    {
        this.addEllipsis = addEllipsis;
    }

    /**
     * @see android.widget.TextView#setLineSpacing(float, float)
     */
    @Override
    public void setLineSpacing(float add, float multiplier)
    {
        super.setLineSpacing(add, multiplier);

        // Remembered so the off-screen StaticLayouts measure with the same spacing as the view.
        lineSpacingMultiplier = multiplier;
        lineSpacingExtra = add;
    }

    /**
     * Set the upper text size limit and invalidate the view.
     *
     * @param maxTextSize
     */
    public void setMaxTextSize(float maxTextSize)
    {
        this.maxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Set the lower text size limit and invalidate the view.
     *
     * @param minTextSize
     */
    public void setMinTextSize(float minTextSize)
    {
        this.minTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Register a callback to be invoked when the text is resized.
     *
     * @param onResizeListener the callback for text resizing.
     */
    public void setOnResizeListener(OnResizeListener onResizeListener)
    {
        this.onResizeListener = onResizeListener;
    }

    /**
     * Override the set text to reset the text size if needed
     */
    @Override
    public void setText(final CharSequence text, final TextView.BufferType type)
    {
        // Uses the view's current size, so before the first layout the width or height is 0 and
        // resizeText returns early, leaving onLayout to fit the text.
        restoreTextSize();
        autoSizeText(text);
        super.setText(text, type);
    }

    /**
     * @see android.widget.TextView#setTextSize(float)
     */
    @Override
    public void setTextSize(float size)
    {
        super.setTextSize(size);
        originalTextSize = getTextSize();
    }

    public DynamicTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DynamicTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        originalTextSize = getTextSize();

        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, Attributes.DynamicTextView, 0, 0);
        try
        {
            // Attribute index 0 is read as a float; it is 20 px when absent.
            minTextSize = typedArray.getFloat(0, 20);
        } finally
        {
            typedArray.recycle();
        }
    }

    /**
     * @see android.widget.TextView#setTextSize(int, float)
     */
    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
    }

    /**
     * Resize the text size with default width and height
     *
     * @param text the text to fit
     */
    public void autoSizeText(CharSequence text)
    {
        int viewHeight = getHeight() - getPaddingBottom() - getPaddingTop();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        resizeText(viewWidth, viewHeight, text);
    }

    /**
     * Resize the text size with specified width and height
     *
     * @param width  the width to fit
     * @param height the height to fit
     */
    public void resizeText(int width, int height, CharSequence text)
    {
        // There is nothing to fit for empty text, a non-positive area, or before a text size is
        // known.
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || originalTextSize == 0)
            return;

        // Measures the transformed text, for example after a caps transformation, so widths match
        // what is displayed.
        if (getTransformationMethod() != null)
            text = getTransformationMethod().getTransformation(text, this);

        TextPaint textPaint = getPaint();
        float oldTextSize = textPaint.getTextSize();
        // Starts from the configured size, capped by maxTextSize when that is positive; an
        // original of 40 with a cap of 30 starts at 30.
        float targetTextSize = maxTextSize > 0 ? Math.min(originalTextSize, maxTextSize) : originalTextSize;
        float widestLineWidth = measureWidth(text, textPaint, targetTextSize);

        // The width phase runs only when the whole text on one line is at least as wide as the
        // area.
        if (widestLineWidth >= width)
        {
            int cutOffset = 0;
            String biggestLine = text.toString();

            if (getMaxLines() > 1)
            {
                List<String> lines = wrapLines(text.toString(), width, textPaint);

                int maxLines = getMaxLines();
                int linesCount = lines.size();
                // While wrapping yields more lines than allowed, widens the virtual wrap width by
                // half the last line's width, and halves the widening when the line count did not
                // change. With width 100 and a 40 px last line, the next wrap is at 120. cutOffset
                // is an int, so the added amounts are truncated.
                while (linesCount > maxLines)
                {
                    float widthMaxLine = measureWidth(lines.get(linesCount - 1), textPaint, targetTextSize);
                    cutOffset += widthMaxLine / 2.0f;
                    lines = wrapLines(text.toString(), width + cutOffset, textPaint);
                    int newLineCount = lines.size();
                    if(newLineCount == linesCount)
                        cutOffset *= 0.5;
                    linesCount = newLineCount;
                }

                biggestLine = "";
                // The widest line is chosen by character count, not by measured width, and it is
                // the line shrunk below.
                for(String line : lines)
                {
                    if (biggestLine.length() < line.length())
                        biggestLine = line;
                }

                widestLineWidth = measureWidth(biggestLine, textPaint, targetTextSize);
            }

            // Steps down 2 px at a time; when maxLines is 1 or less, biggestLine is the whole
            // text.
            while (widestLineWidth >= width && targetTextSize > minTextSize)
            {
                targetTextSize = Math.max(targetTextSize - 2, minTextSize);
                widestLineWidth = measureWidth(biggestLine, textPaint, targetTextSize);
            }
        }

        int textHeight = measureHeight(text, textPaint, width, targetTextSize);
        // Height is measured on the whole text at each trial size. Math.max lands exactly on
        // minTextSize, for example 21 then 20 rather than 19, which the ellipsis check below
        // depends on.
        while (textHeight > height && targetTextSize > minTextSize)
        {
            targetTextSize = Math.max(targetTextSize - 2, minTextSize);
            textHeight = measureHeight(text, textPaint, width, targetTextSize);
        }

        // Text still too high at the minimum size: cut the last visible line and end it with an ellipsis
        if (addEllipsis && targetTextSize == minTextSize && textHeight > height)
        {
            TextPaint shadowPaint = new TextPaint(textPaint);
            shadowPaint.setTextSize(targetTextSize);
            StaticLayout staticLayout = new StaticLayout(text, shadowPaint, width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);

            if (staticLayout.getLineCount() > 0)
            {
                // Index of the line before the one that contains y = height; -1 means not even the
                // first line fits, so the text is cleared.
                int lastLine = staticLayout.getLineForVertical(height) - 1;
                if (lastLine < 0)
                    setText("");
                else
                {
                    int start = staticLayout.getLineStart(lastLine);
                    int end = staticLayout.getLineEnd(lastLine);
                    float lineWidth = staticLayout.getLineWidth(lastLine);
                    float ellipsisWidth = shadowPaint.measureText("...");

                    // Drops characters from the end of that line until the line plus "..." fits
                    // the width.
                    while (width < lineWidth + ellipsisWidth)
                        lineWidth = shadowPaint.measureText(text.subSequence(start, --end + 1).toString());

                    // This setText goes through the override above, which restores the size and
                    // fits the shortened text again.
                    setText(String.format("%s%s", text.subSequence(0, end).toString(), "..."));
                }
            }
        }

        // Applied through super so originalTextSize keeps the configured size.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        if (onResizeListener != null)
            onResizeListener.onResize(this, oldTextSize, targetTextSize);
        needsResize = false;
    }

    // Set the text size of the text paint object and use a static layout to
    // render text off screen before measuring
    private int measureHeight(final CharSequence source, final TextPaint paint, final int width, final float textSize)
    {
        // Works on a copy so trial sizes never change the view's own paint; includePad true counts
        // font padding in the height.
        TextPaint paintCopy = new TextPaint(paint);
        paintCopy.setTextSize(textSize);
        StaticLayout staticLayout = new StaticLayout(source, paintCopy, width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        return staticLayout.getHeight();
    }

    // Set the text size of a copy of the text paint object and measure the text width
    private float measureWidth(final CharSequence source, final TextPaint paint, final float textSize)
    {
        TextPaint paintCopy = new TextPaint(paint);
        paintCopy.setTextSize(textSize);
        return paintCopy.measureText(source, 0, source.length());
    }

    public List<String> wrapLines(String text, float lineWidth, TextPaint textPaint)
    {
        // Greedy word wrap on single spaces at the paint's current size. Words narrower than
        // lineWidth join the current line, while a word at least lineWidth wide ends the current
        // line and takes a line of its own.
        ArrayList<String> lines = new ArrayList<>(5);
        ArrayList<String> words = new ArrayList<>();
        for (String word : text.split(" "))
        {
            if(textPaint.measureText(word) < lineWidth)
                addWord(lineWidth, textPaint, lines, words, word);
            else
            {
                if (!words.isEmpty())
                    lines.add(TextUtils.join(" ", words));
                lines.add(word);
                words.clear();
            }
        }
        if (!words.isEmpty())
            lines.add(TextUtils.join(" ", words));
        return lines;
    }

    private void addWord(float lineWidth, TextPaint textPaint, ArrayList<String> lines, ArrayList<String> words, String word)
    {
        // Tries the word on the current line. If the joined line reaches lineWidth, the line
        // without it is emitted and the word starts the next one: [ab, cd] too wide gives the line
        // "ab" and leaves [cd].
        words.add(word);
        boolean isLongerThnaLineWidth = textPaint.measureText(TextUtils.join(" ", words)) >= lineWidth;
        if (isLongerThnaLineWidth)
        {
            words.remove(words.size() - 1);
            lines.add(TextUtils.join(" ", words));
            words.clear();
            words.add(word);
        }
    }

    interface OnResizeListener
    {
        /**
         * Called after each completed fit with the paint size before it and the size applied.
         */
        void onResize(AppCompatTextView textView, float oldSize, float newSize);
    }
}
