/*
 * Tests the measuring side. SecondSample.between turns two snapshots into one second's busy, wait,
 * throttled and other-thread figures, and Attribution.split divides a wait among causes. The tests
 * also check which gaps Sampler lets through, how MainThreadStat parses a schedstat line, and how
 * PaperTicks pairs tick start and end calls. The snap helper builds most snapshots, so each test
 * varies only a few counters. The PaperTicks test installs a proxy server with Bukkit.setServer,
 * which is static state that outlives that test.
 */
package gg.valsatra.tickwait.measure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SamplingTest {

    @TempDir
    Path dir;

    /** A snapshot at wall time {@code ms} with the given counters; the tick and player counters stay 0. */
    static Snapshot snap(long ms, long runtime, long delay, long throttledUs, long periods, long periodUs,
                         long processTicks, long coresBusy) {
        // The second argument is always ms × 1,000,000, so both time arguments advance together.
        return new Snapshot(ms, ms * 1_000_000L, runtime, delay, throttledUs, periods, periodUs, processTicks,
                -1, -1, 0, 0, -1, 0, -1, -1, 0, coresBusy);
    }

    @Test
    void betweenSplitsTheWaitOfTwoReadableEnds() {
        // Over 1000 ms the main thread ran 100 ms and waited 10 ms, with 4 ms throttled in one 100
        // ms period. The process used 20 ticks and the cores 30, read here as 200 and 300 ms.
        SecondSample s = SecondSample.between(snap(0, 0, 0, 0, 0, 100_000, 0, 0),
                snap(1000, 100_000_000, 10_000_000, 4_000, 1, 100_000, 20, 30));
        assertEquals(1000, s.wallMs);
        assertEquals(10, s.waitMs, 1e-9);
        assertEquals(100, s.otherThreadsMs, 1e-9); // 200 ms of process time less 100 of the main thread
        assertEquals(100, s.foreignMs, 1e-9);      // 300 ms busy on our cores less 200 of ours
        // The 10 ms wait splits as 4 throttled first, then the other 6 by the 100:100 ratio of
        // other threads to foreign work, leaving 0 unattributed.
        assertArrayEquals(new double[]{4, 3, 3, 0}, s.split, 1e-9);
    }

    @Test
    void betweenGivesNaNForUnreadableOrBackwardCounters() {
        // Every counter of the first snapshot except the delay is -1, so busy and wait both come
        // out NaN even though the delay went from 0 to 5.
        SecondSample unreadable = SecondSample.between(snap(0, -1, 0, -1, -1, -1, -1, -1),
                snap(1000, 5, 5, 10, 1, 100_000, 9, 9));
        assertTrue(Double.isNaN(unreadable.busyMs) && Double.isNaN(unreadable.waitMs));
        assertTrue(Double.isNaN(unreadable.throttledMs) && Double.isNaN(unreadable.otherThreadsMs));
        assertTrue(Double.isNaN(unreadable.split[0]));
        // Runtime rises here, but the delay falls from 10 to 5 and the process ticks from 5 to 4.
        // The result is NaN for busy as well as wait, not a negative figure.
        SecondSample back = SecondSample.between(snap(0, 10, 10, 0, 0, -1, 5, 0),
                snap(1000, 20, 5, 0, 0, -1, 4, 0));
        assertTrue(Double.isNaN(back.busyMs) && Double.isNaN(back.waitMs));
    }

    @Test
    void throttlingIsBoundedByTheWallAndTheThrottledPeriods() {
        // 3 s throttled in 2 periods of 100 ms: at most 200 ms.
        assertEquals(200, SecondSample.between(snap(0, 1, 0, 0, 0, 100_000, 0, 0),
                snap(1000, 2, 0, 3_000_000, 2, 100_000, 0, 0)).throttledMs, 1e-9);
        // No period known: at most the interval.
        assertEquals(1000, SecondSample.between(snap(0, 1, 0, 0, 0, -1, 0, 0),
                snap(1000, 2, 0, 3_000_000, 2, -1, 0, 0)).throttledMs, 1e-9);
        // 50 ms is below both the 1000 ms interval and the 200 ms of two periods, so it passes
        // unchanged.
        assertEquals(50, SecondSample.between(snap(0, 1, 0, 0, 0, 100_000, 0, 0),
                snap(1000, 2, 0, 50_000, 2, 100_000, 0, 0)).throttledMs, 1e-9);
    }

    @Test
    void attributionChargesThrottlingFirstThenSharesTheRest() {
        // Throttling is charged first (4 of 10), and the remaining 6 goes 3:1 to the next two
        // entries, giving 4.5 and 1.5.
        assertArrayEquals(new double[]{4, 4.5, 1.5, 0}, Attribution.split(10, 4, 3, 1), 1e-9);
        // A throttled figure above the wait is cut to the wait, leaving nothing to share.
        assertArrayEquals(new double[]{10, 0, 0, 0}, Attribution.split(10, 25, 3, 1), 1e-9);
        // Unknown throttling puts the whole wait in the last, unattributed entry.
        assertArrayEquals(new double[]{0, 0, 0, 10}, Attribution.split(10, Double.NaN, 3, 1), 1e-9);
        // An unknown share weight keeps the throttled 4 but leaves the other 6 unattributed.
        assertArrayEquals(new double[]{4, 0, 0, 6}, Attribution.split(10, 4, Double.NaN, 1), 1e-9);
        assertArrayEquals(new double[]{4, 0, 0, 6}, Attribution.split(10, 4, 0, -2), 1e-9); // nothing to share by
        // A negative wait yields all zeros rather than negative parts.
        assertArrayEquals(new double[]{0, 0, 0, 0}, Attribution.split(-3, 4, 3, 1), 1e-9);
        // A NaN wait carries through to the CAP entry.
        assertTrue(Double.isNaN(Attribution.split(Double.NaN, 4, 3, 1)[Attribution.CAP]));
    }

    @Test
    void samplerEmitsOnlyGapsFromHalfASecondToFiveSeconds() {
        // The gaps between consecutive walls are 400, 1000, 6000, 1000 and 499 ms. Only the two
        // 1000 ms gaps fall within half a second to five seconds, and the first step has no
        // earlier snapshot.
        Iterator<Long> walls = Arrays.asList(0L, 400L, 1400L, 7400L, 8400L, 8899L).iterator();
        List<SecondSample> out = new ArrayList<>();
        Sampler sampler = new Sampler(() -> snap(walls.next(), 1, 1, -1, -1, -1, -1, -1), out::add,
                Logger.getAnonymousLogger());
        for (int i = 0; i < 6; i++) sampler.step();
        assertEquals(2, out.size());
        // This second starts at 400, not 0, so a dropped gap still moves the start of the next
        // interval forward.
        assertEquals(1000, out.get(0).wallMs);
        assertEquals(1000, out.get(1).wallMs);
    }

    @Test
    void mainThreadStatParsesTheFirstTwoNumbers() throws Exception {
        long[] out = new long[2];
        // The leading space is skipped and the trailing newline ends the second number.
        byte[] b = " 123 45\n".getBytes(StandardCharsets.US_ASCII);
        assertTrue(MainThreadStat.parse(b, b.length, out));
        assertArrayEquals(new long[]{123, 45}, out);
        // Only the first 3 bytes count, so the 9 after them is never read.
        assertTrue(MainThreadStat.parse("7 8 9".getBytes(StandardCharsets.US_ASCII), 3, out));
        assertArrayEquals(new long[]{7, 8}, out);
        // A non-digit where the first number should be makes the parse fail.
        assertFalse(MainThreadStat.parse("x 1 2".getBytes(StandardCharsets.US_ASCII), 5, out));

        Path file = Files.write(dir.resolve("schedstat"), "5 6 7\n".getBytes(StandardCharsets.US_ASCII));
        MainThreadStat stat = new MainThreadStat(file.toString());
        assertTrue(stat.read(out));
        // The file is rewritten between reads, and the second read returns the new 9 and 10.
        Files.write(file, "9 10 7\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(stat.read(out));
        assertArrayEquals(new long[]{9, 10}, out);
        // A path that doesn't exist gives false rather than an exception.
        assertFalse(new MainThreadStat(dir.resolve("gone").toString()).read(out));
    }

    @Test
    void paperTicksBracketEachTickAndDropBadBrackets() throws Exception {
        long[] c = new long[5];
        new PaperTicks().read(c);
        // Before register, read reports 0 ticks and -1 in the second, fourth and fifth slots.
        assertArrayEquals(new long[]{0, -1, 0, -1, -1}, c); // never registered

        // Every Server or PluginManager call returns null except getPluginManager, which returns
        // the proxy itself, so one object serves as both.
        Bukkit.setServer((Server) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Server.class, PluginManager.class},
                (proxy, m, args) -> "getPluginManager".equals(m.getName()) ? proxy : null));
        Path file = Files.write(dir.resolve("schedstat"), "1000 2000 1\n".getBytes(StandardCharsets.US_ASCII));
        PaperTicks ticks = new PaperTicks();
        assertTrue(ticks.register(null, Logger.getAnonymousLogger(), file.toString()));

        ticks.onEnd(); // no start
        ticks.onStart();
        ticks.onEnd();
        // Only an end paired with an unused start counts. The first end has no start and the
        // third's start was already consumed, so one tick is recorded.
        ticks.onEnd(); // its start is used up
        ticks.read(c);
        assertEquals(1, c[0]);
        assertArrayEquals(new long[]{1, 0, 0}, new long[]{c[2], c[3], c[4]});

        ticks.onStart();
        // The first schedstat number jumps by 1e9 within a tick lasting far less than a second.
        // The tick still counts (c[0] becomes 2), but its bracket is dropped and c[2] stays 1.
        Files.write(file, "1001000000 2000 1\n".getBytes(StandardCharsets.US_ASCII)); // a second of work in a short tick
        ticks.onEnd();
        ticks.read(c);
        assertEquals(2, c[0]);
        assertEquals(1, c[2]);

        ticks.onStart();
        Field start = PaperTicks.class.getDeclaredField("startNs");
        start.setAccessible(true);
        // This writes the private startNs field by name and pushes the start a second past
        // MAX_TICK_NS, so the tick is dropped from the count entirely.
        start.setLong(ticks, System.nanoTime() - PaperTicks.MAX_TICK_NS - 1_000_000_000L);
        ticks.onEnd();
        ticks.read(c);
        assertEquals(2, c[0]);
    }
}
