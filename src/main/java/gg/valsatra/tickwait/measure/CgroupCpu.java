/*
 * Locates this process's cgroup CPU directory once, in detect, then rereads its quota, throttling
 * counters and period on each call. detect prefers cgroup v2, then tries the v1 cpu controller
 * under several mount points, and falls back to NONE. Under NONE every reader returns its
 * unavailable value. All file access goes through the ProcFs given to detect.
 */
package gg.valsatra.tickwait.measure;

import java.util.Map;

/**
 * Reads our cgroup's CPU quota and throttling.
 */
public final class CgroupCpu {

  public enum Version { V2, V1, NONE }

  /** Where v1 mounts its cpu controller varies across distros. */
  private static final String[] V1_MOUNTS = {
      "/sys/fs/cgroup/cpu,cpuacct",
      "/sys/fs/cgroup/cpuacct,cpu",
      "/sys/fs/cgroup/cpu",
  };

  private final ProcFs fs;
  private final Version version;

  /** The cgroup directory holding our {@code cpu.stat}; null when NONE. */
  private final String dir;

  private CgroupCpu(ProcFs fs, Version version, String dir) {
    this.fs = fs;
    this.version = version;
    this.dir = dir;
  }

  /** Detects the hierarchy this process lives in, and where its numbers are. */
  public static CgroupCpu detect(ProcFs fs) {
    String self = fs.readOrNull("/proc/self/cgroup");
    // cgroup.controllers at the cgroup root marks a v2 unified hierarchy.
    if (fs.exists("/sys/fs/cgroup/cgroup.controllers")) {
      String path = KernelParsers.cgroupPath(self, null);
      String dir = "/sys/fs/cgroup";
      // v2: a namespaced cgroup appears as "/" in the line. Our own dir is then the root;
      // otherwise it's a subtree we can read directly.
      if (path != null && !"/".equals(path) && fs.exists(dir + path + "/cpu.stat")) {
        dir = dir + path;
      }
      // When neither our subtree nor the root has cpu.stat, detection falls through to v1, even on
      // a v2 host.
      if (fs.exists(dir + "/cpu.stat")) {
        return new CgroupCpu(fs, Version.V2, dir);
      }
    }
    // v2 absent or without a cpu.stat for us: try the v1 cpu controller.
    String path = KernelParsers.cgroupPath(self, "cpu");
    // For each mount, our own subtree is tried before the mount root, and the first mount with
    // either one wins.
    for (String mount : V1_MOUNTS) {
      if (path != null && !"/".equals(path) && fs.exists(mount + path + "/cpu.stat")) {
        return new CgroupCpu(fs, Version.V1, mount + path);
      }
      if (fs.exists(mount + "/cpu.stat")) {
        return new CgroupCpu(fs, Version.V1, mount);
      }
    }
    return new CgroupCpu(fs, Version.NONE, null);
  }

  public Version version() {
    return version;
  }

  /** CPUs granted by the limit; NaN when the cgroup is unlimited or absent. */
  public double limitCores() {
    switch (version) {
      case V2:
        return KernelParsers.cpuMaxCores(fs.readOrNull(dir + "/cpu.max"));
      case V1:
        return KernelParsers.cfsQuotaCores(fs.readOrNull(dir + "/cpu.cfs_quota_us"),
            fs.readOrNull(dir + "/cpu.cfs_period_us"));
      default:
        return Double.NaN;
    }
  }

  /** {@code [throttledUsec, nrThrottledPeriods]}; negatives when unavailable. */
  public long[] throttling() {
    if (version == Version.NONE) {
      return new long[]{-1, -1};
    }
    Map<String, Long> stat = KernelParsers.keyValues(fs.readOrNull(dir + "/cpu.stat"));
    Long periods = stat.get("nr_throttled");
    // A missing nr_throttled gives -1 independently of the time field.
    long p = periods == null ? -1 : periods;
    if (version == Version.V2) {
      Long v = stat.get("throttled_usec");
      return new long[]{v == null ? -1 : v, p};
    }
    Long ns = stat.get("throttled_time"); // cgroup v1 reports nanoseconds
    // Divided by 1000 so both versions report microseconds; for example, 5 000 000 ns becomes 5000
    // µs.
    return new long[]{ns == null ? -1 : ns / 1000, p};
  }

  /**
   * The CFS period ({@code cpu.max}'s second field / {@code cpu.cfs_period_us}).
   *
   * @return the period in microseconds, or {@code -1} when absent or unreadable
   */
  public long periodMicros() {
    String text;
    switch (version) {
      case V2:
        String max = fs.readOrNull(dir + "/cpu.max");
        if (max == null) {
          return -1;
        }
        String[] f = max.trim().split("\\s+");
        // A cpu.max of "max 100000" still gives its period of 100000; a line with one field or
        // three fields gives -1.
        text = f.length == 2 ? f[1] : null;
        break;
      case V1:
        text = fs.readOrNull(dir + "/cpu.cfs_period_us");
        break;
      default:
        return -1;
    }
    if (text == null) {
      return -1;
    }
    try {
      long v = Long.parseLong(text.trim());
      // A zero or negative period is reported as absent, like an unreadable one.
      return v > 0 ? v : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
