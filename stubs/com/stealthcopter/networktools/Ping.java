// Stand-in for the network-tools library's Ping (not served here): really pings a host with
// InetAddress.isReachable on a background thread and reports each result and a summary.
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Builders set the timeout, delay and count before doPing, which runs them on a new thread and
 * calls the listener from that thread. Failed attempts still report their elapsed time, and an
 * interrupt during the delay stops early with stats covering only attempts made.
 */
public class Ping {
    public interface PingListener {
        void onResult(PingResult pingResult);

        void onFinished(PingStats pingStats);
    }

    private final InetAddress address;
    private int timeOut = 1000;
    private int delay = 1000;
    private int times = 1;

    private Ping(InetAddress address) {
        this.address = address;
    }

    /** Resolves the host now; throws UnknownHostException if it can't be resolved. */
    public static Ping onAddress(String host) throws UnknownHostException {
        return new Ping(InetAddress.getByName(host));
    }

    public Ping setTimeOutMillis(int timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    public Ping setDelayMillis(int delay) {
        this.delay = delay;
        return this;
    }

    public Ping setTimes(int times) {
        this.times = times;
        return this;
    }

    public void doPing(final PingListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long sent = 0, lost = 0;
                float total = 0, min = 0, max = 0;
                for (; sent < times; sent++) {
                    if (sent > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    long start = System.nanoTime();
                    boolean ok;
                    try {
                        ok = address.isReachable(timeOut);
                    } catch (Exception e) {
                        ok = false;
                    }
                    float ms = (System.nanoTime() - start) / 1e6f;
                    if (ok) {
                        min = sent == lost ? ms : Math.min(min, ms);
                        max = Math.max(max, ms);
                        total += ms;
                    } else {
                        lost++;
                    }
                    listener.onResult(new PingResult(address, ok, ms));
                }
                long answered = sent - lost;
                listener.onFinished(new PingStats(address, sent, lost,
                        answered > 0 ? total / answered : 0, min, max));
            }
        }).start();
    }
}
