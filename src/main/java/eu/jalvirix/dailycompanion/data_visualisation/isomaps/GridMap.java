/*
 * Wraps an IsoMap inflated from the gridmap layout and turns an integer matrix into weighted
 * points for it. setMatrix normalises every cell against the largest cell and drops cells at or
 * below 0.15 of that maximum. It passes the rest to IsoMap.setData as (column, flipped row)
 * points, weighted by their normalised value.
 */
package eu.jalvirix.dailycompanion.data_visualisation.isomaps;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.storage.Pair2;
import chart.ChartUtils;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.widget.IsoMap;

import java.util.LinkedList;
import java.util.List;

public class GridMap extends FrameLayout {
    private IsoMap isoMap;

    public GridMap(Context context) {
        super(context);
        setup(context);
    }

    public GridMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public GridMap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void setup(Context context) {
        inflate(getContext(), R.layout.gridmap, this);
        isoMap = findViewById(R.id.isomapView);
    }

    /**
     * Subtracts the 0.15 cut-off so that only a positive result is kept. With a maximum of 40, a
     * cell of 8 gives 0.2 and is kept, while a cell of 4 gives 0.1 and is dropped.
     */
    private float applyThreshold(float v) {
        return v - 0.15f;
    }

    public void setMatrix(final List<List<Integer>> matrix) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                List<Pair2<PointF, Float>> data = new LinkedList<>();

                float max_val = ChartUtils.maxValue(matrix);

                for (int row = 0; row < matrix.size(); row++) {

                    for (int col = 0; col < matrix.get(row).size(); col++) {

                        float val = (1.0f * matrix.get(row).get(col)) / max_val;

                        if (applyThreshold(val) > 0) {
                            // Row index is inverted on a 20-row grid
                            data.add(new Pair2<>(new PointF(col, 20 - row - 1), val));
                        }
                    }
                }
                isoMap.setData(data);
            }
        });
        t.run();
    }
}
