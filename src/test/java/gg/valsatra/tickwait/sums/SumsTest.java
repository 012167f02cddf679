/*
 * Tests Bucket and MinuteStore. Bucket sums SecondSamples into per-minute totals, merges buckets,
 * and reads and writes CSV rows by header. MinuteStore keeps minutes in memory and in a CSV file
 * that it appends to, compacts and clears. The second helper builds each sample from two snapshots
 * 1000 ms apart.
 */
package gg.valsatra.tickwait.sums;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import gg.valsatra.tickwait.measure.SecondSample;
import gg.valsatra.tickwait.measure.Snapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bucket's sums and CSV, and MinuteStore's minutes in memory and on disk. */
class SumsTest {

    @TempDir
    Path dir;

    /** One second ending at {@code epochMillis}: 100 ms of work, {@code waitUs} of wait; -1 makes the schedstat unreadable. */
    static SecondSample second(long epochMillis, long waitUs, int players) {
        // A waitUs below 0 sets the first snapshot's runtime to -1, making the schedstat side of
        // that second unreadable. The tick counter goes from 0 to 20, and players is taken from
        // the end snapshot.
        Snapshot a = new Snapshot(epochMillis - 1000, 0, waitUs < 0 ? -1 : 0, 0, -1, -1, -1, -1, -1, -1, 0, 0, -1, 0, -1, -1, 0, -1);
        Snapshot b = new Snapshot(epochMillis, 1_000_000_000L, 100_000_000L, Math.max(0, waitUs) * 1000, -1, -1, -1, -1, -1, -1,
                20, 0, -1, 0, -1, -1, players, -1);
        return SecondSample.between(a, b);
    }

    @Test
    void addCountsSchedulerFieldsOnlyForReadableSeconds() {
        Bucket b = new Bucket(1);
        b.add(second(60_000, 3_000, 2));
        b.add(second(61_000, 5_000, 0));
        b.add(second(62_000, -1, 1));
        // Of three seconds two are readable. Busy is 2 × 100 ms and wait is 3000 + 5000 µs, all of
        // it unattributed because no throttling figure is given. Ticks count all 60, but
        // schedTicks only the 40 of readable seconds. Players sum to 2+0+1 with a peak of 2.
        assertArrayEquals(new long[]{3, 2, 200_000, 8_000, 8_000, 5_000, 60, 40, 3, 2},
                new long[]{b.seconds(), b.schedSeconds(), b.busyUs(), b.waitUs(), b.unattrUs(), b.maxWaitUs(),
                        b.ticks(), b.schedTicks(), b.playersSum(), b.playersMax()});
    }

    @Test
    void mergeAddsSumsAndKeepsTheHighestMaxima() {
        Bucket a = new Bucket(1);
        a.add(second(60_000, 9_000, 1));
        Bucket b = new Bucket(1);
        b.add(second(61_000, 2_000, 4));
        b.add(second(62_000, 2_000, 4));
        a.merge(b);
        // The sums are wait 9000 + 2000 + 2000 and players 1 + 4 + 4. The maxima keep a's 9000
        // wait and b's 4 players.
        assertArrayEquals(new long[]{3, 13_000, 9_000, 9, 4}, new long[]{a.seconds(), a.waitUs(), a.maxWaitUs(), a.playersSum(), a.playersMax()});
    }

    @Test
    void csvIsReadByItsHeader() {
        Bucket b = new Bucket(42);
        b.add(second(60_000, 3_000, 2));
        assertArrayEquals(b.values(), Bucket.fromCsv(b.toCsv(), Bucket.csvHeader().split(",")).values());

        // Columns are matched to the header by name after trimming, in any order, and a field the
        // header lacks, busyUs here, is 0.
        Bucket r = Bucket.fromCsv(" 7,5,60 ", "minute,waitUs, seconds".split(","));
        assertEquals(7, r.key);
        assertArrayEquals(new long[]{60, 5, 0}, new long[]{r.seconds(), r.waitUs(), r.busyUs()});
        String[] header = {"minute", "seconds"};
        // The rejected rows are a negative value, more values than header names, a non-number, and
        // a row with only the minute.
        assertNull(Bucket.fromCsv("7,-1", header));
        assertNull(Bucket.fromCsv("7,1,2", header));
        assertNull(Bucket.fromCsv("7,x", header));
        assertNull(Bucket.fromCsv("7", new String[]{"minute"}));
    }

    @Test
    void loadMergesAMinutesLinesAndDropsOldAndFutureMinutes() throws Exception {
        // now is a minute number, and 1440 minutes make a day.
        long now = 30_000_000;
        Path file = dir.resolve("minutes.csv");
        Files.write(file, Arrays.asList("minute,waitUs,seconds",
                now + ",100,10", now + ",50,20", (now + 1) + ",1,5",
                (now - 6 * 1440) + ",1,5", (now - 7 * 1440) + ",1,5", "bad line"));
        // A keep of 30 is cut to 7 days, so the minute 7 days back is dropped along with the
        // future one and the bad line. load returns 2, the number of minutes kept.
        MinuteStore store = new MinuteStore(file, 30); // at most 7 days
        assertEquals(2, store.load(now));
        List<Bucket> minutes = store.minutes();
        // Minutes come oldest first.
        assertEquals(now - 6 * 1440, minutes.get(0).key);
        // The two rows of minute now merge: 10 + 20 seconds and 100 + 50 µs of wait.
        assertArrayEquals(new long[]{30, 150}, new long[]{minutes.get(1).seconds(), minutes.get(1).waitUs()});
        assertEquals(3, Files.readAllLines(file).size()); // rewritten: header and two minutes
    }

    @Test
    void aSecondIsSummedOnceAndFlushAppendsThenCompacts() throws Exception {
        long now = 30_000_000;
        Path file = dir.resolve("minutes.csv");
        MinuteStore store = new MinuteStore(file, 1);
        store.load(now);
        // This second is one second into minute now, and t - 500 lies in the same minute.
        long t = now * 60_000 + 1_000;
        store.add(second(t, 1_000, 0));
        store.add(second(t, 1_000, 0));
        store.add(second(t - 500, 1_000, 0));
        // All three seconds stay in the recent list, yet the minute counts one. The repeated
        // second and the one ending earlier are not summed again.
        assertEquals(3, store.recentSeconds().size());
        assertEquals(1, store.minutes().get(0).seconds());
        // Only the header is on disk while the minute is still open.
        assertEquals(1, Files.readAllLines(file).size());

        store.add(second(t + 60_000, 1_000, 0)); // the next minute flushes this one
        List<String> lines = Files.readAllLines(file);
        assertEquals(Arrays.asList(Bucket.csvHeader(), store.minutes().get(0).toCsv()), lines);

        // 1442 minutes on, minute now+1 is older than the one-day keep. It is dropped, and after
        // flush the file holds only the new minute.
        store.add(second(t + 1442 * 60_000L, 1_000, 0)); // a day on: the file is compacted, old minutes go
        store.flush();
        assertEquals(Arrays.asList(Bucket.csvHeader(), store.minutes().get(0).toCsv()), Files.readAllLines(file));
        assertEquals(now + 1442, store.minutes().get(0).key);
    }

    @Test
    void clearDropsEverything() throws Exception {
        Path file = dir.resolve("minutes.csv");
        MinuteStore store = new MinuteStore(file, 7);
        store.load(30_000_000);
        store.add(second(30_000_000L * 60_000 + 1_000, 1_000, 0));
        store.clear();
        assertEquals(0, store.minutes().size());
        assertEquals(0, store.recentSeconds().size());
        // Only the header is left in the file.
        assertEquals(Arrays.asList(Bucket.csvHeader()), Files.readAllLines(file));
    }
}
