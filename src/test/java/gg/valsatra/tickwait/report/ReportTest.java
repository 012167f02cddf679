package gg.valsatra.tickwait.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.valsatra.tickwait.sums.Bucket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Derived figures, chat text, the report and its JSON. */
class ReportTest {

    /** A minute with {@code schedSeconds} seconds of scheduler data and {@code waitUs} of wait. */
    private static Bucket minute(long key, long schedSeconds, long waitUs) {
        Bucket b = new Bucket(key);
        b.set("seconds", 60);
        b.set("wallUs", 60_000_000);
        b.set("schedSeconds", schedSeconds);
        b.set("schedWallUs", schedSeconds * 1_000_000);
        b.set("busyUs", 6_000_000);
        b.set("waitUs", waitUs);
        return b;
    }

    @Test
    void derivedIsNaNWithoutDataAndZeroWithoutWait() {
        Derived none = new Derived(new Bucket(0));
        for (double v : new double[]{none.tps, none.waitPerSecondMs, none.waitShare, none.capShare, none.unattrShare,
                none.tickMs, none.stealPct, none.avgPlayers}) {
            assertTrue(Double.isNaN(v));
        }
        Bucket calm = minute(0, 60, 0);
        calm.set("otherSeconds", 60);
        calm.set("foreignSeconds", 60);
        Derived d = new Derived(calm);
        assertEquals(0.0, d.waitShare);
        assertEquals(0.0, d.unattrShare);
        assertTrue(Double.isNaN(d.capShare) && Double.isNaN(d.selfShare)); // no throttling figure in any second
        assertEquals(900.0, d.idlePerSecondMs, 1e-9);
        calm.set("throttledSeconds", 60);
        d = new Derived(calm);
        assertEquals(0.0, d.capShare);
        assertEquals(0.0, d.selfShare);

        calm.set("paperTicks", 2);
        calm.set("tickUs", 10_000);
        calm.set("tickSchedTicks", 1);
        calm.set("tickWorkUs", 8_000);
        calm.set("tickWaitUs", 1_000);
        d = new Derived(calm);
        assertEquals(0.0, d.tickOtherMs); // 5 ms a tick, less 9 of the split one, stops at zero
        assertTrue(Double.isNaN(d.betweenTickWaitPerSecondMs)); // one of two ticks was split
    }

    @Test
    void chatTextRoundsPercentagesAndDurations() {
        assertEquals(Arrays.asList("n/a", "<1%", "0%", "100%"),
                Arrays.asList(ChatText.pct(Double.NaN), ChatText.pct(0.004), ChatText.pct(0), ChatText.pct(0.996)));
        assertEquals(Arrays.asList("59 min", "1 h 0 min", "47 h 59 min", "2 d 0 h"),
                Arrays.asList(ChatText.duration(59), ChatText.duration(60), ChatText.duration(2879), ChatText.duration(2880)));
    }

    @Test
    void reportMergesMinutesAndPicksTheWorstHourWithEnoughMinutes() {
        List<Bucket> minutes = new ArrayList<>();
        minutes.add(minute(0, 60, 60_000));
        minutes.add(minute(0, 60, 60_000)); // the same minute again
        for (int m = 0; m < 30; m++) minutes.add(minute(60 + m, 60, 600_000)); // 01:00, 30 min
        for (int m = 0; m < 29; m++) minutes.add(minute(120 + m, 60, 6_000_000)); // 02:00, too few
        minutes.get(minutes.size() - 1).set("playersMax", 3);
        Report r = Report.build(minutes);
        assertEquals(60, r.minutes);
        assertEquals(120 + 59 * 60, r.totals.seconds());
        assertEquals(0, r.firstMinute);
        assertEquals(148, r.lastMinute);
        assertEquals(60, r.withPlayers.seconds());
        assertEquals(1, r.worstHourOfDay(30).key);
        assertNull(r.worstHourOfDay(31));
    }

    @Test
    void timelineKeepsTheLatestWeekAndJsonHasItsShape() {
        List<Bucket> minutes = new ArrayList<>();
        for (int h = 0; h < 200; h++) minutes.add(minute(h * 60L, 60, 0));
        Report r = Report.build(minutes);
        assertEquals(Report.MAX_TIMELINE_HOURS, r.timeline.size());
        assertEquals(199, r.timeline.get(r.timeline.size() - 1).key);
        assertEquals(32, r.timeline.get(0).key);

        Environment env = new Environment("Linux amd64", null, "17", "Paper", "1.21.4-R0.1", "1.21.4", "EPYC", "v2",
                4, Double.NaN, true, false, true, false);
        String json = Report.build(minutes.subList(0, 2)).toJson("1.0", env, "My \"host\"", null);
        assertTrue(json.startsWith("{\"schema\":1,\"tool\":{\"name\":\"TickWait\",\"version\":\"1.0\"},"
                + "\"labels\":{\"host\":\"My \\\"host\\\"\",\"plan\":null},\"env\":{\"os\":\"Linux amd64\",\"kernel\":null,"), json);
        assertTrue(json.contains(",\"allowedCpus\":4,\"limitCores\":null,\"schedstat\":true,"), json);
        assertTrue(json.contains("},\"window\":{\"firstMinute\":0,\"lastMinute\":60,\"minutes\":2},\"fields\":[\"seconds\",\"wallUs\","), json);
        assertTrue(json.contains("\"hourOfDay\":[[0,60,60000000,"), json);
        assertTrue(json.contains("\"timeline\":[[0,60,"), json);
        assertTrue(json.endsWith(",0,0]]}"), json);
    }

    @Test
    void jsonWritesEscapesNullsAndCommas() {
        String json = new Json().beginObject().name("s").value("a\"b\\c\n\t\u0001é").name("n").value((String) null)
                .name("d").value(Double.NaN).name("a").beginArray().value(1).value(2.5).value(true)
                .beginObject().endObject().endArray().name("o").beginObject().name("x").value(-1).endObject().endObject()
                .toString();
        assertEquals("{\"s\":\"a\\\"b\\\\c\\n\\t\\u0001é\",\"n\":null,\"d\":null,\"a\":[1,2.5,true,{}],\"o\":{\"x\":-1}}", json);
        assertEquals("a\"b\\c\n\t\u0001é", Json.stringField(json, "s"));
    }

    @Test
    void stringFieldReadsTopLevelStringsOnly() {
        assertEquals("out", Json.stringField("{\"n\":{\"url\":\"in\"},\"a\":[1,{\"b\":\"]\"}],\"url\":\"out\"}", "url"));
        assertEquals("é/\"", Json.stringField(" { \"error\" : \"\\u00e9\\/\\\"\" } ", "error"));
        assertNull(Json.stringField("{\"id\":5,\"x\":null}", "id"));
        assertNull(Json.stringField("[\"id\",\"a\"]", "id"));
        assertNull(Json.stringField("{\"id\":\"ab", "id"));
        assertNull(Json.stringField("<html>502</html>", "id"));
        assertNull(Json.stringField(null, "id"));
    }
}
