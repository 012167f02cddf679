package gg.valsatra.tickwait;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Share, shared and unshare: the stand-in server with the built jar, beside the stand-in upload service. */
class ShareIT {

    @TempDir
    Path dir;

    @Test
    void shareRefusesUnderTenMinutes() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // A fresh folder has fewer than ten measured minutes, so share confirm is refused.
            String answer = server.type("tickwait share confirm", "TickWait]");
            assertTrue(answer.matches("(?s).*Only \\d min measured so far\\. Share once there are at least 10.*"), answer);
        }
    }

    @Test
    void shareUploadsListsAndUnshareDeletes() throws Exception {
        Path data = dir.resolve("plugins/TickWait");
        JobsIT.writeMinutes(data);
        try (StandIn service = new StandIn(dir, "Upload service on",
                "-cp", System.getProperty("standin.jar"), "standin.UploadService", "0")) {
            Matcher at = Pattern.compile("on (http://127\\.0\\.0\\.1:\\d+/reports)").matcher(service.all());
            assertTrue(at.find());
            String api = at.group(1);
            // Written before the server starts, so the plugin reads the upload URL when it
            // enables.
            Files.write(data.resolve("config.yml"), ("upload-url: " + api + "\n").getBytes(StandardCharsets.UTF_8));
            try (StandIn server = new StandIn(dir)) {
                assertTrue(server.type("tickwait share", "Upload now").contains("Share uploads this report"));
                // Share without confirm only previews; the service's output shows no POST.
                assertFalse(service.all().contains("POST"), service.all());

                String shared = server.type("tickwait share confirm", "Remove it:");
                Matcher link = Pattern.compile("Shared: (\\S+/r/(\\w+))").matcher(shared);
                assertTrue(link.find(), shared);
                String id = link.group(2);
                HttpURLConnection get = (HttpURLConnection) new URL(link.group(1)).openConnection();
                assertEquals(200, get.getResponseCode());
                // The link serves the uploaded JSON itself.
                assertTrue(read(get.getInputStream()).startsWith("{\"schema\":1,"));
                List<String> log = Files.readAllLines(data.resolve("shared.tsv"));
                assertEquals(1, log.size());
                assertTrue(log.get(0).startsWith(id + "\t" + link.group(1) + "\t"), log.get(0));
                // Each log line starts with the id and link and ends with the upload URL the
                // report went to.
                assertTrue(log.get(0).endsWith("\t" + api), log.get(0));
                assertTrue(server.type("tickwait shared", id).contains(link.group(1)));

                // A token that the service refuses keeps the entry.
                Files.write(data.resolve("shared.tsv"), log.get(0).replaceFirst("\t[0-9a-f]{32}\t", "\twrong\t")
                        .getBytes(StandardCharsets.UTF_8));
                assertTrue(server.type("tickwait unshare " + id, "TickWait]").contains("was NOT deleted"));
                // Puts back the original line with the real token, so the next unshare can delete.
                Files.write(data.resolve("shared.tsv"), log);
                assertTrue(server.type("tickwait unshare " + id, "TickWait]").contains("Deleted report " + id));
                // The link now answers 404.
                assertEquals(404, ((HttpURLConnection) new URL(link.group(1)).openConnection()).getResponseCode());
                // The entry went with the deletion, so a repeat finds nothing.
                assertTrue(server.type("tickwait unshare " + id, "TickWait]").contains("No report " + id + " was shared"));
                assertTrue(server.type("tickwait unshare", "TickWait]").contains("Usage: /tickwait unshare <id>"));

                // Gone from the service already: the entry goes too.
                Files.write(data.resolve("shared.tsv"), ("gone1\t" + api + "/r/gone1\tt\t1\t" + api + "\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                assertTrue(server.type("tickwait unshare gone1", "TickWait]").contains("no longer exists there"));
                // After the earlier deletion gone1 was the only entry, so the file is left empty.
                assertTrue(Files.readAllLines(data.resolve("shared.tsv")).isEmpty());
            }
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
