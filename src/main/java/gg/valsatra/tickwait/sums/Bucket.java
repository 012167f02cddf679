/*
 * Accumulates per-second samples into a fixed array of long counters whose positions follow
 * FIELDS, converting milliseconds to microseconds. Each optional measurement is summed only when
 * the sample carries it, and it has its own seconds count, so averages can divide by the matching
 * denominator. Buckets combine through merge, where sums add and the two maxima take the larger
 * value. They round-trip through CSV, and fromCsv maps cells by header name, so absent columns
 * load as 0.
 */
package gg.valsatra.tickwait.sums;

import gg.valsatra.tickwait.measure.Attribution;
import gg.valsatra.tickwait.measure.SecondSample;

import java.util.HashMap;
import java.util.Map;

/**
 * One minute of sums.
 *
 * <p>Columns are sums over observed seconds (apart from the two maxima), so a longer window can be rebuilt by merging buckets.
 * Times are stored in microseconds.
 */
public final class Bucket {

    /**
     * The position of each name is the array index that add and the fixed-index accessors use, for
     * example 11 is maxWaitUs and 20 is ticks, so inserting a name shifts every hard-coded index
     * after it.
     */
    public static final String[] FIELDS = {
            "seconds", "wallUs",
            "schedSeconds", "schedWallUs", "schedTicks", "busyUs", "waitUs", "capUs", "selfUs", "outsideUs", "unattrUs", "maxWaitUs",
            "throttledSeconds", "throttledUs", "otherSeconds", "otherUs", "foreignSeconds", "foreignUs", "stealJ", "totalJ",
            "ticks", "paperTicks", "tickUs", "tickSchedTicks", "tickWorkUs", "tickWaitUs", "playersSum", "playersMax"
    };

    /**
     * These are resolved once when the class initializes, and indexOf throws for an unknown name,
     * so a misspelling fails class loading instead of reading a wrong slot.
     */
    private static final int MAX_WAIT = indexOf("maxWaitUs");
    private static final int PLAYERS_MAX = indexOf("playersMax");

    public long key;
    private final long[] v = new long[FIELDS.length];

    public Bucket(long key) {
        this.key = key;
    }

    /**
     * A linear scan that throws IllegalArgumentException rather than returning -1, and get and set
     * pay this scan on every call.
     */
    private static int indexOf(String name) {
        for (int i = 0; i < FIELDS.length; i++) if (FIELDS[i].equals(name)) return i;
        throw new IllegalArgumentException(name);
    }

    public long get(String name) {
        return v[indexOf(name)];
    }

    public void set(String name, long value) {
        v[indexOf(name)] = value;
    }

    public long seconds()          { return v[0]; }
    public long wallUs()           { return v[1]; }
    public long schedSeconds()     { return v[2]; }
    public long schedWallUs()      { return v[3]; }
    public long schedTicks()       { return v[4]; }
    public long busyUs()           { return v[5]; }
    public long waitUs()           { return v[6]; }
    public long capUs()            { return v[7]; }
    public long selfUs()           { return v[8]; }
    public long outsideUs()        { return v[9]; }
    public long unattrUs()         { return v[10]; }
    public long maxWaitUs()        { return v[MAX_WAIT]; }
    public long throttledSeconds() { return v[12]; }
    public long throttledUs()      { return v[13]; }
    public long otherSeconds()     { return v[14]; }
    public long otherUs()          { return v[15]; }
    public long foreignSeconds()   { return v[16]; }
    public long foreignUs()        { return v[17]; }
    public long stealJ()           { return v[18]; }
    /** Total jiffies, summed only over seconds that reported any; the denominator for stealJ. */
    public long totalJ()           { return v[19]; }
    public long ticks()            { return v[20]; }
    public long paperTicks()       { return v[21]; }
    public long tickUs()           { return v[22]; }
    public long tickSchedTicks()   { return v[23]; }
    public long tickWorkUs()       { return v[24]; }
    public long tickWaitUs()       { return v[25]; }
    public long playersSum()       { return v[26]; }
    public long playersMax()       { return v[PLAYERS_MAX]; }

    /**
     * Rounds to the nearest microsecond, with halves rounding up: 1.2345 ms becomes 1234.5, which
     * rounds to 1235.
     */
    private static long us(double ms) {
        return Math.round(ms * 1000.0);
    }

    /**
     * Seconds, wall time, ticks and players are added for every sample, whatever else it is
     * missing.
     */
    public void add(SecondSample s) {
        long wall = us(s.wallMs);
        v[0] += 1;
        v[1] += wall;
        v[20] += s.ticks;

        // A NaN busyMs skips the whole scheduler group, including wait and the four split shares,
        // so schedSeconds and schedWallUs count only the seconds that had it.
        if (!Double.isNaN(s.busyMs)) {
            v[2] += 1;
            v[3] += wall;
            v[4] += s.ticks;
            v[5] += us(s.busyMs);
            long w = us(s.waitMs);
            v[6] += w;
            v[7] += us(s.split[Attribution.CAP]);
            v[8] += us(s.split[Attribution.SELF]);
            v[9] += us(s.split[Attribution.OUTSIDE]);
            v[10] += us(s.split[Attribution.UNATTRIBUTED]);
            // Compares the rounded wait of a single second, so this holds the worst one second,
            // not a sum.
            v[MAX_WAIT] = Math.max(v[MAX_WAIT], w);
        }
        if (!Double.isNaN(s.throttledMs)) {
            v[12] += 1;
            v[13] += us(s.throttledMs);
        }
        if (!Double.isNaN(s.otherThreadsMs)) {
            v[14] += 1;
            v[15] += us(s.otherThreadsMs);
        }
        if (!Double.isNaN(s.foreignMs)) {
            v[16] += 1;
            v[17] += us(s.foreignMs);
        }
        // Seconds with zero total jiffies add to neither column, which keeps stealJ over totalJ
        // restricted to seconds that reported.
        if (s.totalJiffies > 0) {
            v[18] += s.stealJiffies;
            v[19] += s.totalJiffies;
        }
        // paperTicks is added under the same test as tickUs, so the two stay paired for averaging.
        if (!Double.isNaN(s.tickMs)) {
            v[21] += s.paperTicks;
            v[22] += us(s.tickMs);
        }
        if (!Double.isNaN(s.tickWorkMs)) {
            v[23] += s.tickSchedTicks;
            v[24] += us(s.tickWorkMs);
            v[25] += us(s.tickWaitMs);
        }
        v[26] += s.players;
        v[PLAYERS_MAX] = Math.max(v[PLAYERS_MAX], s.players);
    }

    /** Merge two buckets of the same minute. Sums add; the two high-water columns take the max. */
    public void merge(Bucket o) {
        // The key is not compared or changed, so the caller must pass a bucket for the same
        // minute.
        for (int i = 0; i < v.length; i++) {
            v[i] = (i == MAX_WAIT || i == PLAYERS_MAX) ? Math.max(v[i], o.v[i]) : v[i] + o.v[i];
        }
    }

    public long[] values() {
        // A copy, so callers cannot change the live counters.
        return v.clone();
    }

    public String toCsv() {
        StringBuilder sb = new StringBuilder().append(key);
        for (long x : v) sb.append(',').append(x);
        return sb.toString();
    }

    public static String csvHeader() {
        return "minute," + String.join(",", FIELDS);
    }

    /** Parse a data line against its header, or {@code null} if they cannot be trusted together. */
    public static Bucket fromCsv(String line, String[] header) {
        String[] cells = line.trim().split(",");
        // Only the cell count is checked against the header; cell 0 is taken as the key whatever
        // the header calls it.
        if (cells.length != header.length || cells.length < 2) {
            return null;
        }
        Map<String, Long> byName = new HashMap<String, Long>();
        long key;
        try {
            key = Long.parseLong(cells[0]);
            for (int i = 1; i < cells.length; i++) {
                long x = Long.parseLong(cells[i]);
                // One negative cell rejects the whole line.
                if (x < 0) return null;
                // Header names that FIELDS does not contain are stored but never read, and if a
                // name repeats, the later cell wins.
                byName.put(header[i].trim(), x);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        Bucket b = new Bucket(key);
        // A file written before a column existed, for example one without playersMax, loads with 0
        // in that column.
        for (int i = 0; i < FIELDS.length; i++) {
            Long x = byName.get(FIELDS[i]);
            b.v[i] = x == null ? 0 : x;
        }
        return b;
    }
}
