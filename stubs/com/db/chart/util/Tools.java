// Stand-in for the chart library's helpers (not served here): dp to px conversion.
package com.db.chart.util;

import android.content.res.Resources;

public class Tools {
    public static float fromDpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
