/*
 * Stand-in for the upload service behind the plug-in's upload-url, on 127.0.0.1. It keeps what
 * it is given in memory:
 *   POST   /reports       a report (a JSON object): 201 {"id", "url", "deleteToken"};
 *                         anything else: 400 {"error"}
 *   GET    /r/<id>        the kept report (the "url" above)
 *   DELETE /reports/<id>  with the delete token in the X-Delete-Token header: 204;
 *                         a wrong token 403, an unknown id 404
 * Every id and token is drawn at random.
 *
 * Usage: java -cp standin-server.jar standin.UploadService <port, 0 for any free one>
 * then set upload-url: http://127.0.0.1:<port>/reports in plugins/TickWait/config.yml.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports live only in the map for the life of the process, each under a 10-character id with a
 * 32-character hex delete token beside it, and a GET returns the posted text exactly as it came
 * rather than re-serialised; one context on the loopback address sends every request to handle,
 * which picks the answer by method and path.
 */
public final class UploadService {

  private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

  private final SecureRandom random = new SecureRandom();
  /** id to {report, delete token}. */
  private final Map<String, String[]> reports = new ConcurrentHashMap<>();
  private final HttpServer http;
  private final String base;

  private UploadService(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    base = "http://127.0.0.1:" + http.getAddress().getPort();
    http.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    UploadService service = new UploadService(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    service.http.start();
    System.out.println("Upload service on " + service.base + "/reports");
  }

  private void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    int status;
    String body;
    if ("POST".equals(method) && "/reports".equals(path)) {
      String text = read(ex.getRequestBody());
      JsonElement report;
      try {
        report = JsonParser.parseString(text);
      } catch (JsonParseException e) {
        report = null;
      }
      if (report != null && report.isJsonObject()) {
        String id = draw(ID_CHARS, 10);
        String token = draw("0123456789abcdef", 32);
        reports.put(id, new String[] {text, token});
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.addProperty("url", base + "/r/" + id);
        answer.addProperty("deleteToken", token);
        status = 201;
        body = answer.toString();
      } else {
        status = 400;
        body = error("the body is not a JSON object");
      }
    } else if ("GET".equals(method) && path.startsWith("/r/")) {
      String[] kept = reports.get(path.substring(3));
      status = kept == null ? 404 : 200;
      body = kept == null ? error("no such report") : kept[0];
    } else if ("DELETE".equals(method) && path.startsWith("/reports/")) {
      String id = path.substring(9);
      String[] kept = reports.get(id);
      if (kept == null) {
        status = 404;
        body = error("no such report");
      } else if (!kept[1].equals(ex.getRequestHeaders().getFirst("X-Delete-Token"))) {
        status = 403;
        body = error("wrong delete token");
      } else {
        reports.remove(id);
        status = 204;
        body = null;
      }
    } else {
      status = 404;
      body = error("not found");
    }
    System.out.println(method + " " + path + " " + status);
    if (body == null) {
      ex.sendResponseHeaders(status, -1);
    } else {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      ex.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(bytes);
      }
    }
    ex.close();
  }

  private String draw(String chars, int length) {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      sb.append(chars.charAt(random.nextInt(chars.length())));
    }
    return sb.toString();
  }

  private static String error(String message) {
    JsonObject o = new JsonObject();
    o.addProperty("error", message);
    return o.toString();
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
