/*
 * Maps absolute kernel paths onto a root directory and reads them as UTF-8 text, link targets or
 * name lists. readOrNull, list and readLinkOrNull turn any IOException or RuntimeException into
 * null or an empty list, so callers treat a failure as missing data. Only read throws.
 */
package gg.valsatra.tickwait.measure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads procfs/sysfs through a root that tests can replace.
 *
 * <p>Production is {@code /}. Tests can pass a temp directory so parsers run against
 * real files on every platform.
 */
public final class ProcFs {

  private final Path root;

  public ProcFs(Path root) {
    this.root = root;
  }

  public static ProcFs system() {
    return new ProcFs(Paths.get("/"));
  }

  private Path resolve(String absolute) {
    // The leading slash is dropped because resolving an absolute path would ignore the root; with
    // root /tmp/x, "/proc/stat" becomes /tmp/x/proc/stat.
    String rel = absolute.startsWith("/") ? absolute.substring(1) : absolute;
    return root.resolve(rel);
  }

  public boolean exists(String absolute) {
    return Files.exists(resolve(absolute));
  }

  public String read(String absolute) throws IOException {
    // The whole file is read at once; a missing file throws here and becomes null in readOrNull.
    return new String(Files.readAllBytes(resolve(absolute)), StandardCharsets.UTF_8);
  }

  public String readOrNull(String absolute) {
    try {
      return read(absolute);
    } catch (IOException | RuntimeException e) { // ENOENT, and hostile file types
      return null;
    }
  }

  /** Names only, in directory order; empty when the directory is absent or unreadable. */
  public List<String> list(String absolute) {
    List<String> out = new ArrayList<>();
    try (DirectoryStream<Path> dir = Files.newDirectoryStream(resolve(absolute))) {
      for (Path p : dir) {
        out.add(p.getFileName().toString());
      }
    } catch (IOException | RuntimeException e) {
      // A hostile proc layout must return "no data", never an escaping exception.
      out.clear();
    }
    return out;
  }

  /** The symlink's target text, or null. */
  public String readLinkOrNull(String absolute) {
    try {
      return Files.readSymbolicLink(resolve(absolute)).toString();
    } catch (IOException | RuntimeException e) { // ENOENT, EINVAL, and hostile layouts
      return null;
    }
  }
}
