// Stand-in for the chart library's line chart view (not served here): draws each LineSet as
// a polyline with dots, points spread evenly across the width, values scaled between the
// axis border values; optional axis lines, no labels.
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.db.chart.animation.Animation;
import com.db.chart.model.LineSet;
import com.db.chart.renderer.AxisRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each added LineSet on every redraw as straight segments with dots, spreading points evenly
 * across the width and scaling values between the axis border values, with optional grey axis
 * lines.
 */
public class LineChartView extends View {
    private final List<LineSet> sets = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int spacing;
    private float min = 0;
    private float max = 100;
    private boolean xAxis = true;
    private boolean yAxis = true;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addData(LineSet set) {
        sets.add(set);
    }

    public void notifyDataUpdate() {
        invalidate();
    }

    /**
     * Here the animation is ignored and the chart appears at once, unlike the chart library, which
     * animates the data in.
     */
    public void show(Animation animation) {
        setVisibility(VISIBLE);
        invalidate();
    }

    public LineChartView setXLabels(AxisRenderer.LabelPosition position) {
        return this;
    }

    public LineChartView setYLabels(AxisRenderer.LabelPosition position) {
        return this;
    }

    public LineChartView setBorderSpacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public LineChartView setAxisBorderValues(float min, float max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public LineChartView setXAxis(boolean show) {
        xAxis = show;
        return this;
    }

    public LineChartView setYAxis(boolean show) {
        yAxis = show;
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = spacing, right = getWidth() - spacing;
        float top = spacing, bottom = getHeight() - spacing;
        paint.setStrokeWidth(1f);
        paint.setColor(0xFF888888);
        if (xAxis) {
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        if (yAxis) {
            canvas.drawLine(left, top, left, bottom, paint);
        }
        float range = max - min == 0 ? 1 : max - min;
        for (LineSet set : sets) {
            float[] v = set.getValues();
            int n = v.length;
            float[] x = new float[n], y = new float[n];
            for (int i = 0; i < n; i++) {
                x[i] = n == 1 ? left : left + (right - left) * i / (n - 1);
                y[i] = bottom - (bottom - top) * (v[i] - min) / range;
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getThickness());
            for (int i = 1; i < n; i++) {
                canvas.drawLine(x[i - 1], y[i - 1], x[i], y[i], paint);
            }
            paint.setColor(set.getDotsColor());
            for (int i = 0; i < n; i++) {
                canvas.drawCircle(x[i], y[i], set.getDotsRadius(), paint);
            }
        }
    }
}
