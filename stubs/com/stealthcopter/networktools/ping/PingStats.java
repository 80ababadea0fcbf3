// Stand-in for the network-tools library's ping summary (not served here): counts sent and
// lost, and average/min/max time in ms of the pings that answered.
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

public class PingStats {
    public final InetAddress address;
    public final long sent;
    public final long lost;
    public final float average;
    public final float min;
    public final float max;

    public PingStats(InetAddress address, long sent, long lost, float average, float min,
            float max) {
        this.address = address;
        this.sent = sent;
        this.lost = lost;
        this.average = average;
        this.min = min;
        this.max = max;
    }

    /** Returns the average time of the answered pings in ms (0 if none answered). */
    public float getAverageTimeTaken() {
        return average;
    }

    @Override
    public String toString() {
        return "PingStats{address=" + address + ", sent=" + sent + ", lost=" + lost
                + ", average=" + average + " ms, min=" + min + " ms, max=" + max + " ms}";
    }
}
