package gg.valsatra.tickwait;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A stand-in started in a folder, by default the server with the built plug-in jar, driven through its console. */
final class StandIn implements AutoCloseable {

    private final Process process;
    private final Writer in;
    private final List<String> out = new ArrayList<>();
    private final Thread reader;

    StandIn(Path dir) throws IOException {
        this(dir, "Done.", "-jar", System.getProperty("standin.jar"), System.getProperty("tickwait.jar"));
    }

    /** Runs {@code java javaArgs} in {@code dir} and waits for a line holding {@code ready}. */
    StandIn(Path dir, String ready, String... javaArgs) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(Arrays.asList(javaArgs));
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (out) {
                        out.add(line);
                        out.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        await(0, ready);
    }

    /** Types a console line and gives the output from it up to the first line holding {@code last}. */
    String type(String line, String last) throws IOException {
        int from;
        synchronized (out) {
            from = out.size();
        }
        in.write(line + "\n");
        in.flush();
        return await(from, last);
    }

    /** The output from line {@code from} up to the first line holding {@code text}; fails after 20 s. */
    String await(int from, String text) {
        long end = System.currentTimeMillis() + 20_000;
        synchronized (out) {
            for (int i = from; ; i++) {
                while (i >= out.size()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) throw new AssertionError("no \"" + text + "\" in:\n" + String.join("\n", out));
                    try {
                        out.wait(left);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                if (out.get(i).contains(text)) return String.join("\n", out.subList(from, i + 1));
            }
        }
    }

    /** Everything printed so far. */
    String all() {
        synchronized (out) {
            return String.join("\n", out);
        }
    }

    /** Types stop and waits for the server to exit. */
    void stop() throws Exception {
        in.write("stop\n");
        in.flush();
        if (!process.waitFor(20, TimeUnit.SECONDS)) throw new AssertionError("did not stop:\n" + all());
        reader.join(5_000);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
