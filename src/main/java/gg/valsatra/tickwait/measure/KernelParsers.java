/*
 * Turns the text of kernel files into numbers. Each method takes the file's content as a string
 * and, instead of throwing, returns null, NaN, -1, 0 or an empty map when the text is missing or
 * malformed. No method reads a file itself: callers fetch the text through ProcFs and pass it in,
 * so each parser is a function of its arguments alone.
 */
package gg.valsatra.tickwait.measure;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parsers for the {@code /proc} and {@code /sys} files TickWait reads.
 *
 * <p>The parsers stay pure and tolerant so they can be driven by fixtures from any machine.
 */
public final class KernelParsers {

  private KernelParsers() {}

  /**
   * {@code [runTimeNs, runQueueNs]} from a thread's {@code schedstat}, else null.
   */
  public static long[] schedstat(String text) {
    if (text == null) {
      return null;
    }
    // Only the first two fields are used; any further fields, such as the timeslice count, are
    // ignored.
    String[] parts = text.trim().split("\\s+");
    if (parts.length < 2) {
      return null;
    }
    try {
      long runtime = Long.parseLong(parts[0]);
      long delay = Long.parseLong(parts[1]);
      // CONFIG_SCHEDSTATS-off kernels expose zeros. Treating those as truth would report a
      // runqueue wait that the system never measured.
      return runtime > 0 && delay >= 0 ? new long[]{runtime, delay} : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** True when something is mounted over {@code /proc/stat}, per {@code mountinfo}. */
  public static boolean procStatVirtualized(String mountinfo) {
    if (mountinfo == null) {
      return false;
    }
    for (String line : mountinfo.split("\n")) {
      String[] f = line.trim().split("\\s+");
      // Index 4 is the mount point in the mountinfo line layout, so any mount placed on /proc/stat
      // returns true.
      if (f.length > 4 && "/proc/stat".equals(f[4])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Parses {@code key value} lines ({@code cpu.stat}, {@code memory.stat}). Lines that
   * aren't exactly two fields with an integer value are dropped rather than failing.
   */
  public static Map<String, Long> keyValues(String text) {
    // LinkedHashMap keeps the file's order; a repeated key keeps the value from its last line.
    Map<String, Long> out = new LinkedHashMap<>();
    if (text == null) {
      return out;
    }
    for (String line : text.split("\n")) {
      String[] kv = line.trim().split("\\s+");
      if (kv.length != 2) {
        continue;
      }
      try {
        out.put(kv[0], Long.parseLong(kv[1]));
      } catch (NumberFormatException ignored) {
        // skip the line, not the file
      }
    }
    return out;
  }

  /**
   * CPUs granted by a cgroup v2 {@code cpu.max} ({@code "quotaUs periodUs"} or {@code
   * "max periodUs"}), else NaN.
   */
  public static double cpuMaxCores(String text) {
    if (text == null) {
      return Double.NaN;
    }
    String[] parts = text.trim().split("\\s+");
    // "max 100000" means no quota and gives NaN; "150000 100000" gives 1.5 cores.
    if (parts.length != 2 || "max".equals(parts[0])) {
      return Double.NaN;
    }
    try {
      double quota = Double.parseDouble(parts[0]);
      double period = Double.parseDouble(parts[1]);
      return quota > 0 && period > 0 ? quota / period : Double.NaN;
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  /**
   * CPUs granted by cgroup v1 {@code cfs_quota_us}/{@code cfs_period_us}; NaN when unlimited
   * (quota reads {@code -1}) or unparseable.
   */
  public static double cfsQuotaCores(String quotaText, String periodText) {
    if (quotaText == null || periodText == null) {
      return Double.NaN;
    }
    try {
      double quota = Double.parseDouble(quotaText.trim());
      double period = Double.parseDouble(periodText.trim());
      // The v1 quota of -1 for unlimited fails quota > 0 and so gives NaN; 50000 over 100000 gives
      // 0.5 cores.
      return quota > 0 && period > 0 ? quota / period : Double.NaN;
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  /**
   * {@code [steal, total]} jiffies from the aggregate {@code /proc/stat} {@code cpu} line,
   * else null. {@code total} sums the first eight fields, steal included.
   */
  public static long[] procStatCpu(String text) {
    if (text == null) {
      return null;
    }
    // The aggregate line is always first.
    String first = text.split("\n", 2)[0].trim();
    String[] f = first.split("\\s+");
    // Need label + 8 fields (user nice system idle iowait irq softirq steal).
    if (f.length < 9 || !"cpu".equals(f[0])) {
      return null;
    }
    try {
      long total = 0;
      // Indices 1 to 8 are user through steal. For example, 100 0 50 800 10 0 5 35 gives a total
      // of 1000 and a steal of 35.
      for (int i = 1; i <= 8; i++) {
        total += Long.parseLong(f[i]);
      }
      long steal = Long.parseLong(f[8]); // field 9
      return new long[]{steal, total};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * A process's total CPU jiffies ({@code utime + stime}, fields 14–15 of {@code stat}),
   * summed across all its threads; {@code -1} when unreadable. The {@code comm} field can
   * contain spaces and parentheses, so we anchor on the <em>last</em> {@code ')'} before
   * splitting.
   */
  public static long procSelfCpuTicks(String text) {
    if (text == null) {
      return -1;
    }
    // The last ')' is used so that a comm such as "a) b" cannot shift the fields.
    int close = text.lastIndexOf(')');
    if (close < 0) {
      return -1;
    }
    // After ") " field 3 (state) is first; utime/stime are then indices 11 and 12.
    String[] f = text.substring(close + 1).trim().split("\\s+");
    // utime and stime sit at indices 11 and 12, so at least 13 entries are needed.
    if (f.length < 13) {
      return -1;
    }
    try {
      return Long.parseLong(f[11]) + Long.parseLong(f[12]);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * Kernel CPU-list syntax (e.g. {@code Cpus_allowed_list}): comma-separated fields, each a
   * single id or an inclusive range ({@code "0-3,6"} → {0, 1, 2, 3, 6}). Null when empty or
   * malformed.
   */
  public static BitSet cpuListIds(String text) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    BitSet ids = new BitSet();
    for (String part : text.trim().split(",")) {
      String p = part.trim();
      if (p.isEmpty()) {
        continue;
      }
      try {
        int dash = p.indexOf('-');
        // "0-3" gives lo 0 and hi 3; "6" gives lo = hi = 6.
        int lo = Integer.parseInt(dash < 0 ? p : p.substring(0, dash));
        int hi = dash < 0 ? lo : Integer.parseInt(p.substring(dash + 1));
        // The 65535 ceiling bounds how large the BitSet can grow.
        if (lo < 0 || hi < lo || hi > 65535) {
          return null; // reject the whole line rather than trusting a bogus field
        }
        // BitSet.set takes an exclusive upper bound, hence hi + 1.
        ids.set(lo, hi + 1);
      } catch (NumberFormatException e) {
        return null;
      }
    }
    // Text made only of commas sets no ids and is reported as null, like malformed text.
    return ids.isEmpty() ? null : ids;
  }

  /** Number of ids in a CPU list; 0 when empty or malformed. */
  public static int cpuListCount(String text) {
    BitSet ids = cpuListIds(text);
    return ids == null ? 0 : ids.cardinality();
  }

  /**
   * Sum of the busy jiffies (user, nice, system, irq, softirq, steal) of the per-CPU
   * {@code cpuN} lines whose id is in {@code cpus}. {@code -1} when no such line is found
   * or a line fails to parse.
   */
  public static long procStatBusyOn(String text, BitSet cpus) {
    if (text == null || cpus == null) {
      return -1;
    }
    long busy = 0;
    int found = 0;
    for (String line : text.split("\n")) {
      // A digit at index 3 is required, so the aggregate "cpu " line is skipped and lines such as
      // "cpu0" or "cpu12" are kept.
      if (line.length() < 4 || !line.startsWith("cpu") || !Character.isDigit(line.charAt(3))) {
        continue;
      }
      String[] f = line.trim().split("\\s+");
      if (f.length < 9) {
        continue;
      }
      try {
        int id = Integer.parseInt(f[0].substring(3));
        if (cpus.get(id)) {
          // Indices 1, 2, 3, 6, 7 and 8 are user, nice, system, irq, softirq and steal; idle and
          // iowait, at 4 and 5, are left out.
          busy += Long.parseLong(f[1]) + Long.parseLong(f[2]) + Long.parseLong(f[3])
              + Long.parseLong(f[6]) + Long.parseLong(f[7]) + Long.parseLong(f[8]);
          found++;
        }
      } catch (NumberFormatException e) {
        // One bad line voids the whole sum rather than silently undercounting.
        return -1;
      }
    }
    // -1 when none of the requested CPUs had a line, as distinct from a real busy count of 0.
    return found == 0 ? -1 : busy;
  }

  /**
   * The value of a {@code /proc/<pid>/status} field (e.g. {@code State}, {@code Threads}),
   * else null. The value has surrounding whitespace stripped; the first matching line wins.
   */
  public static String statusField(String status, String key) {
    if (status == null) {
      return null;
    }
    String prefix = key + ":";
    for (String line : status.split("\n")) {
      // The colon in the prefix keeps the key "State" from matching a line whose key only starts
      // with "State".
      if (line.startsWith(prefix)) {
        return line.substring(prefix.length()).trim();
      }
    }
    return null;
  }

  /**
   * The host's CPU model line from {@code /proc/cpuinfo}, else null. x86 exposes
   * {@code model name}; ARM/devicetree boards often expose only {@code Model} or
   * {@code Hardware}. {@code model name} is preferred; otherwise the first fallback wins.
   */
  public static String cpuModel(String cpuinfo) {
    if (cpuinfo == null) {
      return null;
    }
    String fallback = null;
    for (String line : cpuinfo.split("\n")) {
      int colon = line.indexOf(':');
      if (colon < 0) {
        continue;
      }
      String key = line.substring(0, colon).trim();
      String value = line.substring(colon + 1).trim();
      if (value.isEmpty()) {
        continue;
      }
      // Returns at once, even when a fallback was seen on an earlier line.
      if ("model name".equals(key)) {
        return value;
      }
      // The null check keeps the first Model or Hardware value and ignores later ones.
      if (fallback == null && ("Model".equals(key) || "Hardware".equals(key))) {
        fallback = value;
      }
    }
    return fallback;
  }

  /**
   * A thread's TID from the link target of {@code /proc/thread-self} (the part after the
   * last {@code '/'}), else {@code -1}.
   */
  public static long tidFromThreadSelf(String link) {
    if (link == null) {
      return -1;
    }
    String s = link.trim();
    int slash = s.lastIndexOf('/');
    long tid;
    try {
      // "1234/task/5678" gives 5678; a target with no slash is parsed whole.
      tid = Long.parseLong(slash >= 0 ? s.substring(slash + 1) : s);
    } catch (NumberFormatException notStrictDecimal) {
      return -1;
    }
    return tid > 0 ? tid : -1; // a real TID is always > 0
  }

  /**
   * This process's cgroup path from {@code /proc/self/cgroup}, else null. With {@code
   * controller} null this is the single cgroup v2 unified line ({@code 0::<path>}); with it
   * set, the cgroup v1 line that lists that controller. {@code /proc/self/cgroup}'s lines are
   * {@code hierarchy-ID:controller-list:cgroup-path}.
   */
  public static String cgroupPath(String procSelfCgroup, String controller) {
    if (procSelfCgroup == null) {
      return null;
    }
    for (String line : procSelfCgroup.split("\n")) {
      // Limit 3 keeps any ':' in the path inside the third field.
      String[] f = line.trim().split(":", 3);
      if (f.length != 3) {
        continue;
      }
      if (controller == null) {
        // The v2 line has hierarchy 0 and an empty controller list.
        if ("0".equals(f[0]) && f[1].isEmpty()) {
          return f[2]; // the v2 unified hierarchy
        }
      } else {
        // v1 lists controllers joined by commas, and each is compared whole: "cpu,cpuacct" matches
        // "cpu", while a line listing only "cpuacct" does not.
        for (String c : f[1].split(",")) {
          if (c.equals(controller)) {
            return f[2];
          }
        }
      }
    }
    return null;
  }
}
