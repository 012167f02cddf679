package gg.valsatra.tickwait;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.valsatra.tickwait.sums.Bucket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job: the stand-in server runs the built jar, and each job is typed at its console. */
class JobsIT {

    @TempDir
    Path dir;

    /**
     * An empty name gives the data folder itself, which writeMinutes and the file listings use.
     */
    private Path data(String name) {
        return dir.resolve("plugins/TickWait").resolve(name);
    }

    /** Three whole hours, ending an hour before this one: 2, 20 and 5 ms of wait a second; players in the last. */
    static long writeMinutes(Path data) throws IOException {
        // Hours since the epoch; going back four makes the three written hours end at the start of
        // the previous hour, so all of them lie wholly in the past.
        long firstHour = Math.floorDiv(System.currentTimeMillis(), 3_600_000L) - 4;
        // Wait microseconds per 60-second minute: 120000 over 60 s gives 2 ms a second, 1200000
        // gives 20 and 300000 gives 5.
        long[] waitUs = {120_000, 1_200_000, 300_000};
        List<String> lines = new ArrayList<>();
        lines.add("minute,seconds,wallUs,schedSeconds,schedWallUs,busyUs,waitUs,ticks,playersSum,playersMax");
        for (int h = 0; h < 3; h++) {
            for (int m = 0; m < 60; m++) {
                // Each row's minute is counted since the epoch; only the third hour has players,
                // with 120 in the sum column and 2 as the maximum.
                lines.add(((firstHour + h) * 60 + m) + ",60,60000000,60,60000000,6000000," + waitUs[h]
                        + ",1200," + (h == 2 ? "120,2" : "0,0"));
            }
        }
        Files.createDirectories(data);
        Files.write(data.resolve("minutes.csv"), lines);
        // Returned so a test can work out the UTC clock hour of each written hour.
        return firstHour;
    }

    @Test
    void enablingMeasuresAndWritesTheDefaultConfig() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Accepts any cgroup version and CPU limit in the enable banner, as these depend on
            // the machine running the test.
            assertTrue(server.all().matches("(?s).*\\[TickWait] Measuring\\. main-thread wait: yes · cgroup: \\w+"
                    + " · CPU limit: .+ · per-tick split: yes \\(Paper tick events\\).*"), server.all());
            assertTrue(new String(Files.readAllBytes(data("config.yml")), StandardCharsets.UTF_8)
                    .contains("keep-days: 7"));
        }
    }

    @Test
    void statusCollectsThenShowsTheSplitTicks() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            assertTrue(server.type("tickwait", "TickWait]").contains("Collecting the first samples"));
            // Gives the plugin time to take samples before status is asked for.
            Thread.sleep(2_500);
            String status = server.type("/tickwait status", "how to read this");
            assertTrue(status.matches("(?s).*Main thread, last \\d+ s.*"), status);
            assertTrue(status.matches("(?s).*Average tick [\\d.]+ ms: work [\\d.]+ ms · waiting for a CPU .*"), status);
            assertTrue(status.contains("Last hour: waited for a CPU"), status);
        }
    }

    @Test
    void stopWritesTheMinuteInProgressAndTheNextStartLoadsIt() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            Thread.sleep(2_500);
            // Typing stop lets the plugin shut down and save the minute in progress; closing alone
            // would kill the process.
            server.stop();
        }
        List<String> lines = Files.readAllLines(data("minutes.csv"));
        assertEquals(Bucket.csvHeader(), lines.get(0));
        assertTrue(lines.size() >= 2, lines.toString());
        try (StandIn server = new StandIn(dir)) {
            // Lines minus the header is the count the next start should report loading.
            assertTrue(server.all().contains("Loaded " + (lines.size() - 1) + " measured minutes."), server.all());
        }
    }

    @Test
    void reportCoversTheStoredWindow() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Asked on an empty folder before any minutes are written, so there is nothing to
            // report.
            assertTrue(server.type("tickwait report", "TickWait]").contains("Nothing measured yet"));
        }
        long firstHour = writeMinutes(data(""));
        try (StandIn server = new StandIn(dir)) {
            // Three hours of 60 rows each.
            assertTrue(server.all().contains("Loaded 180 measured minutes."), server.all());
            String report = server.type("tickwait report", "how to read this");
            assertTrue(report.contains("Report: 3 h"), report);
            // Only the third hour had players, and its wait was 300000 µs a minute, i.e. 5.0 ms a
            // second.
            assertTrue(report.contains("While players were online (1 h 0 min): waited for a CPU 5.0 ms a second"), report);
            // The second hour, at 20 ms a second, is the worst; hours since the epoch modulo 24
            // give its UTC hour, e.g. hour 473000 is 08:00.
            assertTrue(report.contains(String.format("around %02d:00 UTC, 20.0 ms a second", (firstHour + 1) % 24)), report);
            assertTrue(report.contains("Host label: — · plan: —"), report);
        }
    }

    @Test
    void exportWritesTheReportThatShareWouldUpload() throws Exception {
        writeMinutes(data(""));
        try (StandIn server = new StandIn(dir)) {
            // The host label set here must show up in the exported JSON; the plan stays unset and
            // is written as null.
            server.type("tickwait host Hetzner CX22", "Host label");
            String answer = server.type("tickwait export", "TickWait]");
            assertTrue(answer.contains("Nothing was sent."), answer);
        }
        List<Path> reports;
        try (Stream<Path> files = Files.list(data(""))) {
            // The export is named report- plus a date and time stamp; exactly one such file must
            // exist.
            reports = files.filter(p -> p.getFileName().toString().matches("report-\\d{8}-\\d{6}\\.json"))
                    .collect(Collectors.toList());
        }
        assertEquals(1, reports.size());
        String json = new String(Files.readAllBytes(reports.get(0)), StandardCharsets.UTF_8);
        assertTrue(json.startsWith("{\"schema\":1,\"tool\":{\"name\":\"TickWait\",\"version\":\"1.0.0\"},"
                + "\"labels\":{\"host\":\"Hetzner CX22\",\"plan\":null},\"env\":{"), json);
        assertTrue(json.contains("\"window\":{\"firstMinute\":"), json);
    }

    @Test
    void labelsAreShownSetSavedAndCleared() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            assertTrue(server.type("tickwait plan", "Plan label").contains("Plan label: — · set: /tickwait plan <text>"));
            // The typed label has a colour code, a tab and extra spaces; cleaning leaves CX22 2
            // vCPU.
            assertTrue(server.type("tickwait plan  §aCX22\t 2 vCPU ", "Plan label").endsWith("Plan label: CX22 2 vCPU"));
            assertTrue(new String(Files.readAllBytes(data("config.yml")), StandardCharsets.UTF_8)
                    .contains("plan: CX22 2 vCPU"));
            assertTrue(server.type("tickwait plan clear", "Plan label").endsWith("Plan label: —"));
            // Clearing saves an empty quoted string rather than removing the key.
            assertTrue(new String(Files.readAllBytes(data("config.yml")), StandardCharsets.UTF_8).contains("plan: ''"));
        }
    }

    @Test
    void resetWarnsThenDeletesEveryMinute() throws Exception {
        writeMinutes(data(""));
        try (StandIn server = new StandIn(dir)) {
            assertTrue(server.type("tickwait reset", "TickWait]").contains("Run /tickwait reset confirm"));
            // Header plus 180 rows: reset without confirm deletes nothing.
            assertEquals(181, Files.readAllLines(data("minutes.csv")).size());
            assertTrue(server.type("tickwait reset confirm", "TickWait]").contains("Cleared."));
            // Only the header line is left after confirm.
            assertEquals(1, Files.readAllLines(data("minutes.csv")).size());
        }
    }

    @Test
    void anythingElseShowsHelp() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            String help = server.type("tickwait what", "how to read this");
            assertTrue(help.contains("Commands") && help.contains("/tickwait reset confirm — delete measured data"), help);
        }
    }

    @Test
    void tabCompletionOffersSubcommandsAndTheirWords() throws Exception {
        Files.createDirectories(data(""));
        // Two tab-separated shared entries, each with an id, link, token and time, give unshare
        // its id candidates.
        Files.write(data("shared.tsv"), ("k3x9a\thttp://127.0.0.1:1/r/k3x9a\ttok\t1700000000000\n"
                + "b7q2\thttp://127.0.0.1:1/r/b7q2\ttok\t1700000000000\n").getBytes(StandardCharsets.UTF_8));
        try (StandIn server = new StandIn(dir)) {
            // A trailing tab asks the console for completions, answered on a line starting with
            // Tab:.
            assertTrue(server.type("tickwait \t", "Tab:").endsWith("Tab: status report share export unshare shared host plan reset help"));
            // Matching ignores case: SH offers both subcommands that start with sh.
            assertTrue(server.type("tickwait SH\t", "Tab:").endsWith("Tab: share shared"));
            assertTrue(server.type("tickwait share c\t", "Tab:").endsWith("Tab: confirm"));
            assertTrue(server.type("tickwait reset \t", "Tab:").endsWith("Tab: confirm"));
            assertTrue(server.type("tickwait host \t", "Tab:").endsWith("Tab: clear"));
            // The ids come from shared.tsv in the order they are written there.
            assertTrue(server.type("tickwait unshare \t", "Tab:").endsWith("Tab: k3x9a b7q2"));
            assertTrue(server.type("tickwait unshare b\t", "Tab:").endsWith("Tab: b7q2"));
        }
    }
}
