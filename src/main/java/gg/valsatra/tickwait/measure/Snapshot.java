/*
 * Holds the raw cumulative counters that SystemSource.take reads at one instant; Sampler pairs
 * each with the previous one and SecondSample.between turns their differences into milliseconds.
 * Only differences between two snapshots carry meaning. A negative counter marks an unreadable
 * source, so the derived field becomes NaN or -1 rather than zero.
 */
package gg.valsatra.tickwait.measure;

/** One point-in-time read of every source. Only consecutive snapshots form a sample. */
public final class Snapshot
{
    public final long epochMillis;
    /**
     * From System.nanoTime; Sampler skips pairs whose gap falls outside 500 to 5000 ms.
     */
    public final long wallNanos;
    /**
     * Schedstat runtime; if it or the delay is -1, busy and wait both become NaN.
     */
    public final long mainRuntimeNs;
    public final long mainRunDelayNs;
    public final long throttledUs;        // cumulative, -1 unavailable
    public final long throttledPeriods;
    /**
     * Bounds throttling: 3 throttled periods of 100000 µs cap it at 300 ms.
     */
    public final long periodUs;           // current quota period
    /**
     * Clock ticks of 10 ms each, so a delta of 25 gives 250 ms.
     */
    public final long processCpuTicks;    // whole process, main thread included
    public final long stealJiffies;
    public final long totalJiffies;
    public final long ticks;              // our TickCounter
    public final long paperTicks;         // server tick counter
    public final long tickNanos;
    public final long tickSchedTicks;
    public final long tickWorkNs;
    public final long tickWaitNs;
    public final int players;
    public final long allowedBusyJiffies; // kernel busy jiffies on our allowed cores

    public Snapshot(long epochMillis, long wallNanos, long mainRuntimeNs, long mainRunDelayNs,
                    long throttledUs, long throttledPeriods, long periodUs, long processCpuTicks,
                    long stealJiffies, long totalJiffies, long ticks, long paperTicks,
                    long tickNanos, long tickSchedTicks, long tickWorkNs, long tickWaitNs,
                    int players, long allowedBusyJiffies)
    {
        this.epochMillis = epochMillis;
        this.wallNanos = wallNanos;
        this.mainRuntimeNs = mainRuntimeNs;
        this.mainRunDelayNs = mainRunDelayNs;
        this.throttledUs = throttledUs;
        this.throttledPeriods = throttledPeriods;
        this.periodUs = periodUs;
        this.processCpuTicks = processCpuTicks;
        this.stealJiffies = stealJiffies;
        this.totalJiffies = totalJiffies;
        this.ticks = ticks;
        this.paperTicks = paperTicks;
        this.tickNanos = tickNanos;
        this.tickSchedTicks = tickSchedTicks;
        this.tickWorkNs = tickWorkNs;
        this.tickWaitNs = tickWaitNs;
        this.players = players;
        this.allowedBusyJiffies = allowedBusyJiffies;
    }
}
