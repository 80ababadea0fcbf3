// Stand-in for the chart library's axis renderer (not served here): only the label position
// choices; labels are never drawn here.
package com.db.chart.renderer;

public class AxisRenderer {
    public enum LabelPosition { NONE, OUTSIDE, INSIDE }
}
