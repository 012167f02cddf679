/*
 * Tests SharedLog's tab-separated file: entries() keeps only well-formed lines, find looks an
 * entry up by its first column, and remove rewrites the file.
 */
package gg.valsatra.tickwait.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedLogTest {

    @TempDir
    Path dir;

    @Test
    void entriesHaveFourOrFiveColumnsAndRemoveKeepsTheOthers() throws Exception {
        Path file = dir.resolve("TickWait/shared.tsv");
        SharedLog log = new SharedLog(file);
        assertEquals(0, log.entries().size());
        // The tab inside the token comes back as a space, so it cannot split the columns.
        log.add("a1", "http://h/r/a1", "t\t1", 5, "http://h/reports");
        log.add("b2", "http://h/r/b2", "t2", 6, null);
        // Of these appended lines only f6 is kept: c3 has three columns, d4 a non-numeric time and
        // e5 six columns.
        Files.write(file, Arrays.asList("c3\tu\tt", "d4\tu\tt\tlater", "e5\tu\tt\t7\tapi\textra", "f6\tu\tt\t8"),
                java.nio.file.StandardOpenOption.APPEND);

        List<SharedLog.Entry> entries = log.entries();
        assertEquals(3, entries.size());
        assertEquals("t 1", entries.get(0).deleteToken);
        assertEquals("http://h/reports", entries.get(0).apiUrl);
        assertNull(entries.get(1).apiUrl);
        assertEquals(8, log.find("f6").epochMillis);
        assertNull(log.find("c3"));

        log.remove("b2");
        // The malformed lines are also gone once remove rewrites the file.
        assertEquals(Arrays.asList("a1\thttp://h/r/a1\tt 1\t5\thttp://h/reports", "f6\tu\tt\t8"), Files.readAllLines(file));
    }
}
