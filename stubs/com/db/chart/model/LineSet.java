// Stand-in for the chart library's line data set (not served here): values plus the line
// and dot style the chart draws them with.
package com.db.chart.model;

public class LineSet {
    private float[] values;
    private int color = 0xFF000000;
    private int dotsColor = 0xFF000000;
    private float dotsRadius;
    private float thickness = 1f;

    public LineSet() {
        this(new String[0], new float[0]);
    }

    /** The labels aren't drawn here, so they aren't kept. */
    public LineSet(String[] labels, float[] values) {
        this.values = values;
    }

    public LineSet setColor(int color) {
        this.color = color;
        return this;
    }

    public LineSet setDotsColor(int color) {
        dotsColor = color;
        return this;
    }

    public LineSet setDotsRadius(float radius) {
        dotsRadius = radius;
        return this;
    }

    public LineSet setThickness(float thickness) {
        this.thickness = thickness;
        return this;
    }

    /** Takes the new array; the chart reads it on its next draw. */
    public void updateValues(float[] newValues) {
        values = newValues;
    }

    public float[] getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public int getDotsColor() {
        return dotsColor;
    }

    public float getDotsRadius() {
        return dotsRadius;
    }

    public float getThickness() {
        return thickness;
    }
}
