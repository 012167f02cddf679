/*
 * Unit tests for the text parsers behind the measurements, each fed fixed strings shaped like
 * Linux kernel files; they pin which inputs give a value and which give null, -1 or NaN for
 * unusable input.
 */
package gg.valsatra.tickwait.measure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

class KernelParsersTest {

    @Test
    void schedstatNeedsTwoNumbersAndARealRuntime() {
        // Only the first two numbers are kept, as run time and run delay.
        assertArrayEquals(new long[]{123, 45}, KernelParsers.schedstat("123 45 6\n"));
        assertNull(KernelParsers.schedstat("0 0 0\n")); // CONFIG_SCHEDSTATS off
        assertNull(KernelParsers.schedstat("123"));
        assertNull(KernelParsers.schedstat("123 x"));
    }

    @Test
    void processTicksAnchorOnTheLastParenthesis() {
        String tail = " S 1 1 1 0 -1 4194560 100 0 0 0 70 30 0 0 20 0 9 0";
        // The command name may itself contain ") ", so fields are counted after the last
        // parenthesis; utime 70 plus stime 30 gives 100.
        assertEquals(100, KernelParsers.procSelfCpuTicks("42 (java) b) c)" + tail));
        // Too few fields after the name give -1.
        assertEquals(-1, KernelParsers.procSelfCpuTicks("42 (java) S 1 1"));
        assertEquals(-1, KernelParsers.procSelfCpuTicks("42 java" + tail));
    }

    @Test
    void cpuListsTakeIdsAndRangesAndRejectBogusFields() {
        // Surrounding space and the newline are ignored; 0-3 expands to four ids.
        BitSet ids = KernelParsers.cpuListIds(" 0-3,6\n");
        assertEquals("{0, 1, 2, 3, 6}", ids.toString());
        assertNull(KernelParsers.cpuListIds("3-1"));
        assertNull(KernelParsers.cpuListIds("0,a"));
        // Empty entries are rejected.
        assertNull(KernelParsers.cpuListIds(",,"));
    }

    @Test
    void cgroupPathFindsTheV2LineOrTheV1Controller() {
        String v1 = "12:cpuset:/a\n4:cpu,cpuacct:/docker/x:y\n3:cpuacct2:/b\n";
        // The path keeps its own colon, so only the first two colons split the line.
        assertEquals("/docker/x:y", KernelParsers.cgroupPath(v1, "cpu"));
        // Controllers match by whole name: cpuac matches neither cpuacct nor cpuacct2.
        assertNull(KernelParsers.cgroupPath(v1, "cpuac"));
        assertNull(KernelParsers.cgroupPath(v1, null));
        // A null controller selects the v2 line, whose hierarchy number is 0 and controller list
        // empty.
        assertEquals("/user.slice", KernelParsers.cgroupPath("1:name=systemd:/x\n0::/user.slice\n", null));
    }

    @Test
    void quotaFilesGiveCoresOrNaN() {
        // Quota over period: 150000 / 100000 = 1.5 cores.
        assertEquals(1.5, KernelParsers.cpuMaxCores("150000 100000\n"));
        assertTrue(Double.isNaN(KernelParsers.cpuMaxCores("max 100000")));
        // A zero period gives NaN rather than a division result.
        assertTrue(Double.isNaN(KernelParsers.cpuMaxCores("150000 0")));
        assertEquals(0.5, KernelParsers.cfsQuotaCores("50000\n", "100000\n"));
        // A v1 quota of -1 means no limit, giving NaN.
        assertTrue(Double.isNaN(KernelParsers.cfsQuotaCores("-1", "100000")));
    }

    @Test
    void procStatSumsTheAggregateAndTheAllowedCores() {
        String stat = "cpu  100 0 50 800 10 0 5 35 0 0\n"
                + "cpu0 10 1 2 900 50 3 4 5 0 0\n"
                + "cpu1 20 0 0 900 0 0 0 0\n"
                + "cpu12 1000 0 0 0 0 0 0 0\n"
                + "intr 1 2 3\n";
        // Steal is the eighth number, 35; the total sums the first eight on the aggregate line,
        // 100+50+800+10+5+35 = 1000.
        assertArrayEquals(new long[]{35, 1000}, KernelParsers.procStatCpu(stat));
        assertNull(KernelParsers.procStatCpu("cpu0 1 2 3 4 5 6 7 8"));
        assertNull(KernelParsers.procStatCpu("cpu  1 2 3"));
        BitSet cores = KernelParsers.cpuListIds("0-1");
        // cpu0 counts 10+1+2+3+4+5, steal included, cpu1 adds 20, and cpu12 is not taken for cpu1.
        assertEquals(25 + 20, KernelParsers.procStatBusyOn(stat, cores)); // idle and iowait left out
        // A requested core with no line gives -1.
        assertEquals(-1, KernelParsers.procStatBusyOn(stat, KernelParsers.cpuListIds("5")));
        assertEquals(-1, KernelParsers.procStatBusyOn("cpu0 1 2 3 4 5 6 7 x\n", cores));
    }

    @Test
    void keyValuesAndStatusFieldsMatchWholeKeys() {
        assertEquals("{nr_throttled=3, throttled_usec=9}",
                KernelParsers.keyValues("nr_periods x\nnr_throttled 5\nbad\nnr_throttled 3\nthrottled_usec 9 1\nthrottled_usec 9").toString());
        String status = "StateX: no\nState:\tS (sleeping)\nCpus_allowed_list:\t0-1\n";
        // Keys match whole, so StateX is not State, and the tab after the colon is dropped.
        assertEquals("S (sleeping)", KernelParsers.statusField(status, "State"));
        assertNull(KernelParsers.statusField(status, "Threads"));
    }

    @Test
    void cpuModelPrefersModelNameElseTheFirstFallback() {
        assertEquals("AMD EPYC", KernelParsers.cpuModel("Hardware\t: BCM\nmodel name\t: AMD EPYC\n"));
        // An empty model name is skipped, and among the fallbacks the first one present, Hardware,
        // wins over Model.
        assertEquals("BCM", KernelParsers.cpuModel("model name\t:\nHardware\t: BCM\nModel\t: Pi 4\n"));
        assertNull(KernelParsers.cpuModel("processor\t: 0\n"));
    }

    @Test
    void threadSelfLinksAndMountinfo() {
        // The thread id is the last segment of the thread-self link.
        assertEquals(5678, KernelParsers.tidFromThreadSelf("1234/task/5678\n"));
        assertEquals(-1, KernelParsers.tidFromThreadSelf("self"));
        // A mount on /proc/stat marks that file as virtualized.
        assertTrue(KernelParsers.procStatVirtualized(
                "22 1 0:5 / /proc rw - proc proc rw\n90 22 0:50 /stat /proc/stat rw - fuse lxcfs rw\n"));
        assertFalse(KernelParsers.procStatVirtualized("22 1 0:5 / /proc rw - proc proc rw\n"));
    }
}
