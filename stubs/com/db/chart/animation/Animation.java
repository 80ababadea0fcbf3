// Stand-in for the chart library's entry animation (not served here): holds a duration and
// interpolator; the chart here just appears without animating.
package com.db.chart.animation;

import android.animation.TimeInterpolator;

public class Animation {
    private final int duration;
    private TimeInterpolator interpolator;

    public Animation(int duration) {
        this.duration = duration;
    }

    public Animation setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }
}
