/*
 * Draws filled circles over the image on a fixed grid of 12 columns by 20 rows that is stretched
 * to the canvas size. setData stores a list of (grid position, size factor) pairs, fixes the paint
 * colour and asks for a redraw. onDraw then lets the image draw first and paints the circles on
 * top through drawPoints. Nothing is drawn until setData has been given a non-null list.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.storage.Pair2;

import java.util.Iterator;
import java.util.List;

public class IsoMap extends AppCompatImageView {
    private Paint paint;
    /**
     * Each pair holds a grid cell position (column in x, row in y) and a radius factor relative to
     * half a row height.
     */
    private List<Pair2<PointF, Float>> points;
    /**
     * Every constructor sets this to black, and setData copies it into the paint.
     */
    private int color;

    public IsoMap(Context context) {
        super(context);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.color = Color.BLACK;
        this.init();
    }

    public IsoMap(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.color = Color.BLACK;
        this.init();
    }

    public IsoMap(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.color = Color.BLACK;
        this.init();
    }

    private void init() {
    }

    /**
     * Maps each grid position to canvas pixels with a half-cell offset, so a point sits at the
     * centre of its cell. Example: on a 240x400 canvas a cell is 20x20, so r and cx are both 10.
     * Point (3, 5) with factor 0.5 draws at x = 10 + 3*20 = 70, y = 10 + 5*20 = 110, radius 5.
     */
    private void drawPoints(Canvas canvas) {
        float factor_x = 2.0F;
        float factor_y = 2.0F;
        float width = (float)canvas.getWidth();
        float height = (float)canvas.getHeight();
        float cell_height = height / 20.0F;
        float cell_width = width / 12.0F;
        float r = cell_height / factor_x;
        float cx = cell_width / factor_y;

        Pair2 point;
        float x;
        float y;
        float radius;
        // The draw call sits in the loop's update clause, so it runs after the body has computed
        // x, y and radius for the current point.
        for(Iterator iterator = this.points.iterator(); iterator.hasNext(); canvas.drawCircle(x, y, radius, this.paint)) {
            point = (Pair2)iterator.next();
            x = cx + ((PointF)point.first).x * cell_width;
            y = r + ((PointF)point.first).y * cell_height;
            radius = (Float)point.second * r;
        }

    }

    /**
     * The image is drawn by the superclass first, so the circles always end up above it.
     */
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(this.points != null) {
            this.drawPoints(canvas);
        }

    }

    public void setBackground(Drawable background) {
        super.setBackground(background);
    }

    /**
     * The list is kept by reference, so later changes to it show up on the next redraw.
     */
    public void setData(List<Pair2<PointF, Float>> points) {
        this.points = points;
        this.paint.setColor(this.color);
        this.invalidate();
    }
}
