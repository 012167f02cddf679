package gg.valsatra.tickwait.measure;

/**
 * One second bucket. Times are in milliseconds. A field is NaN when its signal was
 * unavailable for the interval.
 */
public final class SecondSample
{
    /** A /proc clock tick in milliseconds, assuming CLK_TCK of 100. */
    static final double MS_PER_CLOCK_TICK = 10.0;

    public final long epochMillis;
    /** Length of the interval this sample covers. */
    public final double wallMs;
    /** Main-thread CPU time (schedstat runtime). */
    public final double busyMs;
    /** Main-thread runnable-but-not-running time (schedstat delay) - the headline. */
    public final double waitMs;
    /** Cgroup CPU-quota throttling inside this interval. */
    public final double throttledMs;
    /** Busy time of the server's other threads (process /proc/self/stat minus main). */
    public final double otherThreadsMs;
    /** Busy time on the allowed cores spent outside our process. */
    public final double foreignMs;
    /** Steal jiffies this interval, -1 when unavailable. */
    public final long stealJiffies;
    public final long totalJiffies;
    /** Ticks counted by our TickCounter this interval. */
    public final long ticks;
    /** Server ticks this interval, 0 when unavailable. */
    public final long paperTicks;
    /** Measured tick wall time; NaN when unavailable. */
    public final double tickMs;
    /** Ticks this interval with valid schedstat deltas, covered by tickWorkMs and tickWaitMs. */
    public final long tickSchedTicks;
    /** Tick work time (NaN when unavailable). */
    public final double tickWorkMs;
    /** Tick wait time (NaN when unavailable). */
    public final double tickWaitMs;
    public final int players;

    /** Attribution split of the wait time. */
    public final double[] split;

    private SecondSample(long epochMillis, double wallMs, double busyMs, double waitMs,
                         double throttledMs, double otherThreadsMs, double foreignMs,
                         long stealJiffies, long totalJiffies,
                         long ticks, long paperTicks, double tickMs,
                         long tickSchedTicks, double tickWorkMs, double tickWaitMs,
                         int players, double[] split)
    {
        this.epochMillis = epochMillis;
        this.wallMs = wallMs;
        this.busyMs = busyMs;
        this.waitMs = waitMs;
        this.throttledMs = throttledMs;
        this.otherThreadsMs = otherThreadsMs;
        this.foreignMs = foreignMs;
        this.stealJiffies = stealJiffies;
        this.totalJiffies = totalJiffies;
        this.ticks = ticks;
        this.paperTicks = paperTicks;
        this.tickMs = tickMs;
        this.tickSchedTicks = tickSchedTicks;
        this.tickWorkMs = tickWorkMs;
        this.tickWaitMs = tickWaitMs;
        this.players = players;
        this.split = split;
    }

    /** Difference of a monotonic counter in milliseconds, NaN if either end was unreadable. */
    private static double delta(long a, long b, double msPerUnit)
    {
        if (a < 0 || b < 0 || b < a) return Double.NaN;
        return (b - a) * msPerUnit;
    }

    /**
     * Throttled wall time of one interval, bounded three ways: by the interval itself, by the
     * entitled time of the quota periods underlying the counter delta, and by the counter
     * delta.
     */
    static double throttledWallMs(Snapshot prev, Snapshot now, double wallMs)
    {
        double summed = delta(prev.throttledUs, now.throttledUs, 0.001);
        if (Double.isNaN(summed)) return Double.NaN;
        double bound = Math.max(0.0, wallMs);
        double periods = delta(prev.throttledPeriods, now.throttledPeriods, 1.0);
        if (!Double.isNaN(periods) && now.periodUs > 0)
            bound = Math.min(bound, periods * now.periodUs / 1000.0);
        return Math.min(summed, bound);
    }

    public static SecondSample between(Snapshot prev, Snapshot now)
    {
        double wallMs = (now.wallNanos - prev.wallNanos) / 1_000_000.0;
        double busyMs = delta(prev.mainRuntimeNs, now.mainRuntimeNs, 1e-6);
        double waitMs = delta(prev.mainRunDelayNs, now.mainRunDelayNs, 1e-6);
        if (Double.isNaN(busyMs) || Double.isNaN(waitMs))
        {
            busyMs = Double.NaN;
            waitMs = Double.NaN;
        }

        double throttledMs = throttledWallMs(prev, now, wallMs);

        // CPU time of the whole process minus the main thread.
        double process = delta(prev.processCpuTicks, now.processCpuTicks, MS_PER_CLOCK_TICK);
        double others = (Double.isNaN(process) || Double.isNaN(busyMs))
                ? Double.NaN : Math.max(0.0, process - busyMs);

        // Every busy jiffy on the allowed cores, minus ours.
        double coresBusy = delta(prev.allowedBusyJiffies, now.allowedBusyJiffies, MS_PER_CLOCK_TICK);
        double foreign = (Double.isNaN(coresBusy) || Double.isNaN(process))
                ? Double.NaN : Math.max(0.0, coresBusy - process);

        long steal = -1;
        long total = -1;
        if (prev.stealJiffies >= 0 && now.stealJiffies >= prev.stealJiffies
                && prev.totalJiffies >= 0 && now.totalJiffies > prev.totalJiffies)
        {
            steal = now.stealJiffies - prev.stealJiffies;
            total = now.totalJiffies - prev.totalJiffies;
        }

        long ticks = Math.max(0, now.ticks - prev.ticks);

        double tickMs = Double.NaN;
        long paperTicks = 0;
        if (prev.tickNanos >= 0 && now.tickNanos >= prev.tickNanos
                && now.paperTicks >= prev.paperTicks)
        {
            tickMs = (now.tickNanos - prev.tickNanos) / 1_000_000.0;
            paperTicks = now.paperTicks - prev.paperTicks;
        }
        double tickWork = Double.NaN;
        double tickWait = Double.NaN;
        long tickSched = 0;
        if (prev.tickWorkNs >= 0 && now.tickWorkNs >= prev.tickWorkNs
                && prev.tickWaitNs >= 0 && now.tickWaitNs >= prev.tickWaitNs
                && now.tickSchedTicks >= prev.tickSchedTicks)
        {
            tickWork = (now.tickWorkNs - prev.tickWorkNs) / 1_000_000.0;
            tickWait = (now.tickWaitNs - prev.tickWaitNs) / 1_000_000.0;
            tickSched = now.tickSchedTicks - prev.tickSchedTicks;
        }

        double[] split = Attribution.split(waitMs, throttledMs, others, foreign);
        return new SecondSample(now.epochMillis, wallMs, busyMs, waitMs, throttledMs,
                others, foreign, steal, total, ticks, paperTicks, tickMs,
                tickSched, tickWork, tickWait, now.players, split);
    }
}
