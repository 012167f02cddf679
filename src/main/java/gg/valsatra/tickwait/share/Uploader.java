/*
 * Sends report JSON by POST and removal requests by DELETE through HttpURLConnection, each on its
 * own connection. open sets the method, timeouts and shared headers, the verb method adds its body
 * or token, and answer reads the status and body into a Response and disconnects. Failure statuses
 * come back as ordinary Responses, so callers decide by the status number.
 */
package gg.valsatra.tickwait.share;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Uploads a report to the service behind upload-url and deletes it again, over HTTP. Every answer comes back as a
 * {@link Response}, error statuses included; an IOException means no answer came.
 */
public final class Uploader {

    /** The request header that carries a report's delete token. */
    public static final String TOKEN_HEADER = "X-Delete-Token";

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /** The service's HTTP status and body (the error body for a failure status). */
    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final String userAgent;

    public Uploader(String pluginVersion) {
        this.userAgent = "TickWait/" + pluginVersion;
    }

    public Response post(String url, String json) throws IOException {
        HttpURLConnection c = open(url, "POST");
        // The length is taken from the UTF-8 bytes, not the characters, because fixed-length
        // streaming sends exactly this many bytes; a two-byte character such as é counts twice.
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(bytes);
        }
        return answer(c);
    }

    public Response delete(String url, String deleteToken) throws IOException {
        HttpURLConnection c = open(url, "DELETE");
        c.setRequestProperty(TOKEN_HEADER, deleteToken);
        return answer(c);
    }

    private HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Ten seconds to connect and thirty between reads, so a stalled service surfaces as an
        // IOException instead of blocking the caller.
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        c.setRequestProperty("User-Agent", userAgent);
        c.setRequestProperty("Accept", "application/json");
        return c;
    }

    private static Response answer(HttpURLConnection c) throws IOException {
        try {
            int status = c.getResponseCode();
            // For statuses of 400 and above HttpURLConnection throws from getInputStream, so the
            // error stream is read instead.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            // The error stream can be null, e.g. for an answer without a body; that gives an empty
            // body rather than a failure.
            if (in == null) return new Response(status, "");
            try (InputStream body = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = body.read(buf)) > 0; ) out.write(buf, 0, n);
                return new Response(status, new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs after a failed read too, so the connection is released either way.
            c.disconnect();
        }
    }
}
