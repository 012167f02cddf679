package gg.valsatra.tickwait.sums;

import gg.valsatra.tickwait.measure.SecondSample;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds one bucket per minute, merges it into a sorted map, keeps between one and seven days of minutes, and stores them
 * on disk as CSV.
 *
 * <p>The CSV header names the columns, so a file with fewer or differently ordered columns still loads.
 *
 * <p>The last 60 seconds are also kept as raw samples.
 */
public final class MinuteStore {

    private final Path file;
    private final int keepDays;
    /** Oldest first. */
    private final TreeMap<Long, Bucket> minutes = new TreeMap<Long, Bucket>();
    /** The newest seconds, in the order they arrived. */
    private final Deque<SecondSample> recent = new ArrayDeque<SecondSample>();
    private Bucket current;
    private long lastCompaction;
    /** Newest second summed so far; duplicate or older deliveries are not summed again. */
    private long highWaterMillis = Long.MIN_VALUE;

    public MinuteStore(Path file, int keepDays) {
        this.file = file;
        this.keepDays = Math.max(1, Math.min(7, keepDays));
    }

    /** @return minutes carried over from disk */
    public synchronized int load(long nowEpochMinute) throws IOException {
        minutes.clear();
        if (Files.exists(file)) {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            if (!lines.isEmpty()) {
                // The header is the schema: data lines are read by column name, missing columns become 0.
                String[] header = lines.get(0).trim().split(",");
                long oldest = nowEpochMinute - keepDays * 1440L;
                for (int i = 1; i < lines.size(); i++) {
                    Bucket b = Bucket.fromCsv(lines.get(i), header);
                    if (b != null && b.key > oldest && b.key <= nowEpochMinute) {
                        mergeIn(b);
                    }
                }
            }
        }
        compact(nowEpochMinute);
        highWaterMillis = minutes.isEmpty() ? Long.MIN_VALUE : minutes.lastKey() * 60_000L;
        return minutes.size();
    }

    private void mergeIn(Bucket b) {
        Bucket existing = minutes.get(b.key);
        if (existing == null) {
            minutes.put(b.key, b);
        } else {
            // Several lines for one minute (e.g. after a restart within it) are merged into one bucket.
            existing.merge(b);
        }
    }

    private void compact(long nowMinute) throws IOException {
        List<String> out = new ArrayList<String>();
        out.add(Bucket.csvHeader());
        for (Bucket b : minutes.values()) out.add(b.toCsv());
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, out, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        lastCompaction = nowMinute;
    }

    /** Feed one completed second. */
    public synchronized void add(SecondSample s) throws IOException {
        recent.addLast(s);
        while (recent.size() > 60) recent.removeFirst();

        if (s.epochMillis <= highWaterMillis) return;
        highWaterMillis = s.epochMillis;

        long minute = Math.floorDiv(s.epochMillis, 60_000L);
        if (current != null && current.key != minute) {
            flushLocked();
        }
        if (current == null) current = new Bucket(minute);
        current.add(s);
    }

    /**
     * Flush the in-progress minute. Usually one line is appended to the file; after a day without compaction the whole
     * file is rewritten instead.
     */
    public synchronized void flush() throws IOException {
        flushLocked();
    }

    private void flushLocked() throws IOException {
        Bucket done = current;
        current = null;
        if (done == null || done.seconds() == 0) return;

        Bucket copy = new Bucket(done.key);
        copy.merge(done);
        mergeIn(copy);

        long expired = done.key - keepDays * 1440L;
        minutes.headMap(expired, true).clear();

        if (Files.exists(file) && done.key - lastCompaction < 1440) {
            Files.write(file, Collections.singletonList(done.toCsv()), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        } else {
            compact(done.key);
        }
    }

    /** Copies of all minutes, including the one in progress, so callers never alias the live buckets. */
    public synchronized List<Bucket> minutes() {
        TreeMap<Long, Bucket> out = new TreeMap<Long, Bucket>();
        for (Map.Entry<Long, Bucket> e : minutes.entrySet()) {
            Bucket c = new Bucket(e.getKey());
            c.merge(e.getValue());
            out.put(e.getKey(), c);
        }
        if (current != null && current.seconds() > 0) {
            Bucket c = out.get(current.key);
            if (c == null) {
                c = new Bucket(current.key);
                out.put(current.key, c);
            }
            c.merge(current);
        }
        return new ArrayList<Bucket>(out.values());
    }

    /** Last ≤60 completed seconds. */
    public synchronized List<SecondSample> recentSeconds() {
        return new ArrayList<SecondSample>(recent);
    }

    public synchronized void clear() throws IOException {
        minutes.clear();
        recent.clear();
        current = null;
        highWaterMillis = Long.MIN_VALUE;
        compact(Math.floorDiv(System.currentTimeMillis(), 60_000L));
    }
}
