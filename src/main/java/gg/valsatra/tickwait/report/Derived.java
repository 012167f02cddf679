package gg.valsatra.tickwait.report;

import gg.valsatra.tickwait.sums.Bucket;

import static java.lang.Double.NaN;

/** Figures derived from one bucket. Times in ms. */
public final class Derived {
    public final double tps;                  // averaged over the bucket's wall time
    public final double busyPerSecondMs;      // work the main thread did, per wall second
    public final double waitPerSecondMs;
    public final double idlePerSecondMs;      // neither working nor queued for a CPU
    public final double waitShare;            // wait / (wait + busy)
    public final double waitPerTickMs;
    public final double tickMs;               // average per Paper-measured tick
    public final double tickWorkMs;           // of tickMs, working on a CPU
    public final double tickWaitMs;           // of tickMs, queued for the CPU
    public final double tickOtherMs;          // of tickMs, neither working nor queued
    public final double betweenTickWaitPerSecondMs; // wait outside measured ticks; NaN unless every Paper tick was split
    public final double capShare, selfShare, outsideShare, unattrShare;
    public final double mainThreadCores;
    public final double otherThreadsCores;    // your own server's other threads
    public final double foreignCores;         // the machine's non-server activity
    public final double stealPct;
    public final double avgPlayers;           // average over every second, empty ones included
    public final double maxWaitInSecondMs;

    public Derived(Bucket b) {
        double secs = b.wallUs() / 1_000_000.0;
        tps = secs > 0 ? b.ticks() / secs : NaN;
        boolean sched = b.schedSeconds() > 0 && b.schedWallUs() > 0;
        double schedWallMs = b.schedWallUs() / 1000.0;
        busyPerSecondMs = sched ? b.busyUs() / schedWallMs : NaN;
        waitPerSecondMs = sched ? b.waitUs() / schedWallMs : NaN;
        idlePerSecondMs = sched ? Math.max(0, 1000 - busyPerSecondMs - waitPerSecondMs) : NaN;
        long wanted = b.busyUs() + b.waitUs();
        waitShare = sched && wanted > 0 ? (double) b.waitUs() / wanted : NaN;
        waitPerTickMs = sched && b.schedTicks() > 0 ? b.waitUs() / 1000.0 / b.schedTicks() : NaN;
        tickMs = b.paperTicks() > 0 ? b.tickUs() / 1000.0 / b.paperTicks() : NaN;
        // Split figures are averaged over the ticks that were split; the remainder of the
        // tick goes to other, clamped at zero.
        boolean split = b.tickSchedTicks() > 0;
        tickWorkMs = split ? b.tickWorkUs() / 1000.0 / b.tickSchedTicks() : NaN;
        tickWaitMs = split ? b.tickWaitUs() / 1000.0 / b.tickSchedTicks() : NaN;
        tickOtherMs = split && !Double.isNaN(tickMs)
                ? Math.max(0, tickMs - tickWorkMs - tickWaitMs) : NaN;
        // All wait outside measured ticks is charged to the gaps between ticks; only
        // computed when every Paper tick was split.
        betweenTickWaitPerSecondMs = sched && split && b.tickSchedTicks() == b.paperTicks()
                ? Math.max(0, b.waitUs() - b.tickWaitUs()) / schedWallMs : NaN;
        double w = b.waitUs();
        // Without data for every part of the split the shares are NaN (shown as "n/a");
        // with data and no wait they are 0.
        boolean splitKnown = sched && b.throttledSeconds() > 0 && b.otherSeconds() > 0 && b.foreignSeconds() > 0;
        selfShare = !splitKnown ? NaN : w > 0 ? b.selfUs() / w : 0;
        outsideShare = !splitKnown ? NaN : w > 0 ? b.outsideUs() / w : 0;
        unattrShare = !sched ? NaN : w > 0 ? b.unattrUs() / w : 0;
        capShare = sched && b.throttledSeconds() != 0 ? (w > 0 ? b.capUs() / w : 0) : NaN;
        mainThreadCores = sched ? (double) b.busyUs() / b.schedWallUs() : NaN;
        otherThreadsCores = b.otherSeconds() > 0 ? b.otherUs() / (b.otherSeconds() * 1_000_000.0) : NaN;
        foreignCores = b.foreignSeconds() > 0 ? b.foreignUs() / (b.foreignSeconds() * 1_000_000.0) : NaN;
        stealPct = b.totalJ() > 0 ? 100.0 * b.stealJ() / b.totalJ() : NaN;
        avgPlayers = b.seconds() > 0 ? (double) b.playersSum() / b.seconds() : NaN;
        maxWaitInSecondMs = sched ? b.maxWaitUs() / 1000.0 : NaN;
    }
}
