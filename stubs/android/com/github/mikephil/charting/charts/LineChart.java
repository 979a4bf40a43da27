// Stand-in for MPAndroidChart's LineChart (not served): a View holding its data, axes and legend,
// which draws only the lines of values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private boolean touchEnabled = true;
    private boolean pinchZoom = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Description getDescription() {
        return description;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    /**
     * Draws only straight segments, spacing entries evenly by index and ignoring their x values
     * and the set's mode; the library's chart also draws axes, grid, legend, description and
     * circles, placed by x.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No data leaves the view blank, where the library shows a no-data text.
        if (data == null) {
            return;
        }
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        int count = 0;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float y = set.getEntryForIndex(i).getY();
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
            count = Math.max(count, set.getEntryCount());
        }
        // Fewer than two entries draw nothing.
        if (count < 2) {
            return;
        }
        float pad = 8f;
        float width = getWidth() - 2 * pad;
        float height = getHeight() - 2 * pad;
        float range = max > min ? max - min : 1f;
        paint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            for (int i = 1; i < set.getEntryCount(); i++) {
                canvas.drawLine(
                        pad + width * (i - 1) / (count - 1),
                        pad + height * (1 - (set.getEntryForIndex(i - 1).getY() - min) / range),
                        pad + width * i / (count - 1),
                        pad + height * (1 - (set.getEntryForIndex(i).getY() - min) / range),
                        paint);
            }
        }
    }
}
