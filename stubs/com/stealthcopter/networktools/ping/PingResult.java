// Stand-in for the network-tools library's ping result (not served here): one ping's
// address, whether it answered and its time in ms.
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

public class PingResult {
    public final InetAddress address;
    public final boolean isReachable;
    public final float timeTaken;

    public PingResult(InetAddress address, boolean isReachable, float timeTaken) {
        this.address = address;
        this.isReachable = isReachable;
        this.timeTaken = timeTaken;
    }

    @Override
    public String toString() {
        return "PingResult{address=" + address + ", isReachable=" + isReachable
                + ", timeTaken=" + timeTaken + " ms}";
    }
}
