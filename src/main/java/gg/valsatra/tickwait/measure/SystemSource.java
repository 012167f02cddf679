package gg.valsatra.tickwait.measure;

import java.util.BitSet;

/**
 * Reads one snapshot from the real kernel.
 *
 * <p>Every file read can return null. An absent signal shows up downstream as -1 or NaN and
 * never as a zero.
 */
public final class SystemSource
{
    private final ProcFs fs;
    private final CgroupCpu cgroup;
    /** null when this kernel offers no usable schedstat for the main thread. */
    private final String schedstatPath;
    private final TickCounter ticks;
    private final PaperTicks paper;
    /** True under a virtualized /proc/stat mount, so its steal column is treated as absent. */
    private final boolean procStatVirtual;

    private final long[] paperCounters = new long[5];
    /** 0 when the affinity mask could not be read. */
    private int allowedCpus;
    private BitSet allowed;
    private int sinceAffinity;

    public SystemSource(ProcFs fs, CgroupCpu cgroup, long mainTid, TickCounter ticks, PaperTicks paper)
    {
        this.fs = fs;
        this.cgroup = cgroup;
        this.schedstatPath = schedstatPathFor(fs, mainTid);
        this.ticks = ticks;
        this.paper = paper;
        this.procStatVirtual = KernelParsers.procStatVirtualized(fs.readOrNull("/proc/self/mountinfo"));
        this.allowed = readAllowed(fs);
        this.allowedCpus = allowed == null ? 0 : allowed.cardinality();
    }

    /** True when /proc/stat can never carry a steal column, see KernelParsers.procStatVirtualized. */
    public boolean procStatVirtual() { return procStatVirtual; }

    private static BitSet readAllowed(ProcFs fs)
    {
        return KernelParsers.cpuListIds(KernelParsers.statusField(fs.readOrNull("/proc/self/status"),
                "Cpus_allowed_list"));
    }

    /**
     * Resolves the schedstat path of the given thread and checks that it parses. Returns
     * {@code null} when the tid is unknown or the file cannot be read or parsed.
     */
    public static String schedstatPathFor(ProcFs fs, long mainTid)
    {
        String candidate = mainTid > 0 ? "/proc/self/task/" + mainTid + "/schedstat" : null;
        return candidate != null && KernelParsers.schedstat(fs.readOrNull(candidate)) != null ? candidate : null;
    }

    /**
     * The kernel task id of the calling thread, falling back to the thread named "Server thread",
     * or -1 when neither can be established.
     */
    public static long currentThreadTid(ProcFs fs)
    {
        // Fast path: /proc/thread-self names the calling thread.
        long tid = KernelParsers.tidFromThreadSelf(fs.readLinkOrNull("/proc/thread-self"));
        if (tid > 0) return tid;

        // Otherwise look for the main server thread by its exact name.
        for (String entry : fs.list("/proc/self/task"))
        {
            String comm = fs.readOrNull("/proc/self/task/" + entry + "/comm");
            if (comm != null && "Server thread".equals(comm.trim()))
            {
                try { return Long.parseLong(entry); }
                catch (NumberFormatException ignored) {}
            }
        }
        return -1;
    }

    /** Cores we may run on, 0 when the mask could not be read. */
    public static int readAllowedCpus(ProcFs fs)
    {
        return KernelParsers.cpuListCount(KernelParsers.statusField(fs.readOrNull("/proc/self/status"),
                "Cpus_allowed_list"));
    }

    public String schedstatPath() { return schedstatPath; }

    public boolean hasSchedstat()
    {
        return schedstatPath != null;
    }

    /**
     * True when /proc/stat carries the steal column: it parses, and the mount is not a
     * virtualized one.
     */
    public boolean hasSteal()
    {
        return !procStatVirtual
                && KernelParsers.procStatCpu(fs.readOrNull("/proc/stat")) != null;
    }

    public CgroupCpu cgroup() { return cgroup; }

    /** Cores we may run on, 0 when the mask could not be read. Refreshed periodically by take(). */
    public int allowedCpus() { return allowedCpus; }

    /**
     * The CPU ceiling: the cgroup quota capped by the number of allowed cores, or NaN for none.
     */
    public double limitCores()
    {
        double quota = cgroup.limitCores();
        return allowedCpus > 0 ? (Double.isNaN(quota) ? allowedCpus : Math.min(quota, allowedCpus))
                               : quota;
    }

    public Snapshot take()
    {
        // Re-read the affinity mask every 60 snapshots; keep the old one if it cannot be read.
        if (++sinceAffinity >= 60)
        {
            sinceAffinity = 0;
            BitSet fresh = readAllowed(fs);
            if (fresh != null) { allowed = fresh; allowedCpus = fresh.cardinality(); }
        }

        long rt = -1;
        long dl = -1;
        if (schedstatPath != null)
        {
            long[] s = KernelParsers.schedstat(fs.readOrNull(schedstatPath));
            if (s != null) { rt = s[0]; dl = s[1]; }
        }
        long nanos = System.nanoTime();
        long millis = System.currentTimeMillis();

        long[] throttling = cgroup.throttling();
        String stat = procStatVirtual ? null : fs.readOrNull("/proc/stat");
        long[] jiffies = KernelParsers.procStatCpu(stat);
        long busy = KernelParsers.procStatBusyOn(stat, allowed);
        paper.read(paperCounters);

        return new Snapshot(
                millis, nanos,
                rt, dl,
                throttling[0], throttling[1], cgroup.periodMicros(),
                KernelParsers.procSelfCpuTicks(fs.readOrNull("/proc/self/stat")),
                jiffies == null ? -1 : jiffies[0],
                jiffies == null ? -1 : jiffies[1],
                ticks.ticks(),
                paperCounters[0], paperCounters[1], paperCounters[2], paperCounters[3], paperCounters[4],
                ticks.players(),
                busy);
    }
}
