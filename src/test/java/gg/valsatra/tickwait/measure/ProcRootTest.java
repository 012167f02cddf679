/*
 * Builds small kernel file trees inside a temp folder and points a ProcFs at it, so cgroup
 * detection and the system sampler run against known files. put writes one file and returns a
 * fresh ProcFs over the same root, so the last put can feed the call under test while earlier ones
 * stay on disk. The tests cover cgroup v2 in a subtree and at the root, cgroup v1, no cgroup at
 * all, how the main thread is found, and one snapshot read from every file.
 */
package gg.valsatra.tickwait.measure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CgroupCpu and SystemSource on kernel file trees built in a temp folder. */
class ProcRootTest {

    @TempDir
    Path root;

    private ProcFs put(String path, String text) throws IOException {
        // The leading slash is dropped so the absolute kernel path resolves inside the temp root.
        Path p = root.resolve(path.substring(1));
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        return new ProcFs(root);
    }

    @Test
    void v2PrefersOurSubtree() throws IOException {
        put("/sys/fs/cgroup/cgroup.controllers", "cpu io\n");
        // The root cpu.stat holds other numbers, so reading 500 and 2 shows the process's own
        // subtree was used.
        put("/sys/fs/cgroup/cpu.stat", "throttled_usec 1\n");
        put("/proc/self/cgroup", "0::/mc.slice\n");
        put("/sys/fs/cgroup/mc.slice/cpu.max", "150000 100000\n");
        CgroupCpu cg = CgroupCpu.detect(put("/sys/fs/cgroup/mc.slice/cpu.stat", "nr_throttled 2\nthrottled_usec 500\n"));
        assertEquals(CgroupCpu.Version.V2, cg.version());
        assertEquals(1.5, cg.limitCores());
        // The order is throttled microseconds, then throttled periods.
        assertArrayEquals(new long[]{500, 2}, cg.throttling());
        assertEquals(100000, cg.periodMicros());
    }

    @Test
    void v2NamespacedUsesTheRoot() throws IOException {
        put("/sys/fs/cgroup/cgroup.controllers", "cpu\n");
        put("/sys/fs/cgroup/cpu.max", "max 100000\n");
        // A path of / sends the lookups to the root files.
        put("/proc/self/cgroup", "0::/\n");
        CgroupCpu cg = CgroupCpu.detect(put("/sys/fs/cgroup/cpu.stat", "usage_usec 9\n"));
        assertEquals(CgroupCpu.Version.V2, cg.version());
        assertTrue(Double.isNaN(cg.limitCores()));
        // A cpu.stat without throttling keys gives -1 for both, while the period still comes from
        // cpu.max.
        assertArrayEquals(new long[]{-1, -1}, cg.throttling());
        assertEquals(100000, cg.periodMicros());
    }

    @Test
    void v1FindsTheCpuControllerAndReportsMicroseconds() throws IOException {
        // The v1 cpu controller's path is looked up under the cpu mount.
        put("/proc/self/cgroup", "5:memory:/docker/abc\n4:cpu,cpuacct:/docker/abc\n");
        put("/sys/fs/cgroup/cpu/cpu.stat", "nr_throttled 1\n");
        put("/sys/fs/cgroup/cpu/docker/abc/cpu.cfs_quota_us", "50000\n");
        put("/sys/fs/cgroup/cpu/docker/abc/cpu.cfs_period_us", "100000\n");
        CgroupCpu cg = CgroupCpu.detect(
                put("/sys/fs/cgroup/cpu/docker/abc/cpu.stat", "nr_throttled 4\nthrottled_time 5000000\n"));
        assertEquals(CgroupCpu.Version.V1, cg.version());
        assertEquals(0.5, cg.limitCores());
        // v1 gives throttled time in nanoseconds; 5000000 ns becomes 5000 µs.
        assertArrayEquals(new long[]{5000, 4}, cg.throttling());
        assertEquals(100000, cg.periodMicros());
    }

    @Test
    void noCgroupGivesUnavailableValues() {
        CgroupCpu cg = CgroupCpu.detect(new ProcFs(root));
        assertEquals(CgroupCpu.Version.NONE, cg.version());
        assertTrue(Double.isNaN(cg.limitCores()));
        assertArrayEquals(new long[]{-1, -1}, cg.throttling());
        // With no cgroup files every value is unavailable: NaN or -1.
        assertEquals(-1, cg.periodMicros());
    }

    @Test
    void mainThreadIsFoundByThreadSelfOrByName() throws IOException {
        put("/proc/self/task/11/comm", "worker\n");
        ProcFs fs = put("/proc/self/task/12/comm", "Server thread\n");
        // Without a thread-self link the task whose comm is Server thread is picked.
        assertEquals(12, SystemSource.currentThreadTid(fs));
        Files.createSymbolicLink(root.resolve("proc/thread-self"), Paths.get("1/task/77"));
        // Once thread-self exists its link target wins, naming task 77.
        assertEquals(77, SystemSource.currentThreadTid(fs));

        // An all-zero schedstat counts as unusable, so no path is given.
        assertNull(SystemSource.schedstatPathFor(put("/proc/self/task/12/schedstat", "0 0 0\n"), 12));
        put("/proc/self/task/12/schedstat", "5 6 7\n");
        assertEquals("/proc/self/task/12/schedstat", SystemSource.schedstatPathFor(fs, 12));
        // No thread id gives no path.
        assertNull(SystemSource.schedstatPathFor(fs, -1));
    }

    @Test
    void sourceReadsEverySignalOnce() throws IOException {
        put("/proc/self/task/12/schedstat", "5000 600 7\n");
        put("/proc/self/status", "Name:\tjava\nCpus_allowed_list:\t0-1\n");
        // The allowed cores 0-1 decide which per-core lines count; cpu2 is left out.
        put("/proc/stat", "cpu  100 0 50 800 10 0 5 35\ncpu0 10 0 0 0 0 0 0 1\ncpu1 20 0 0 0 0 0 0 0\ncpu2 99 0 0 0 0 0 0 0\n");
        put("/proc/self/stat", "1 (java) S 1 1 1 0 -1 0 0 0 0 0 7 3 0 0\n");
        put("/sys/fs/cgroup/cgroup.controllers", "cpu\n");
        put("/sys/fs/cgroup/cpu.max", "400000 100000\n");
        ProcFs fs = put("/sys/fs/cgroup/cpu.stat", "nr_throttled 2\nthrottled_usec 500\n");
        SystemSource source = new SystemSource(fs, CgroupCpu.detect(fs), 12, new TickCounter(() -> 0), new PaperTicks());
        assertEquals(2.0, source.limitCores()); // a quota of 4 cores on 2 allowed
        assertTrue(source.hasSteal());
        Snapshot s = source.take();
        // Process ticks are 7 + 3 = 10; allowed busy is cpu0 10 + 1 plus cpu1 20 = 31; the total
        // is 100+50+800+10+5+35 = 1000.
        assertArrayEquals(new long[]{5000, 600, 500, 2, 100000, 10, 35, 1000, 31, 0, -1},
                new long[]{s.mainRuntimeNs, s.mainRunDelayNs, s.throttledUs, s.throttledPeriods, s.periodUs,
                        s.processCpuTicks, s.stealJiffies, s.totalJiffies, s.allowedBusyJiffies, s.paperTicks, s.tickNanos});

        // Mountinfo now shows /proc/stat served by lxcfs, for the second source.
        put("/proc/self/mountinfo", "90 22 0:50 /stat /proc/stat rw - fuse lxcfs rw\n");
        // Tid -1 leaves no schedstat, and the virtualized /proc/stat turns off steal, so those
        // fields come back -1.
        SystemSource virtual = new SystemSource(fs, CgroupCpu.detect(fs), -1, new TickCounter(() -> 0), new PaperTicks());
        assertFalse(virtual.hasSteal());
        assertFalse(virtual.hasSchedstat());
        s = virtual.take();
        assertArrayEquals(new long[]{-1, -1, -1, -1}, new long[]{s.mainRuntimeNs, s.stealJiffies, s.totalJiffies, s.allowedBusyJiffies});
    }
}
