/*
 * Keeps one schedstat file open between reads and parses its first two numbers out of a fixed
 * 128-byte buffer. read seeks back to the start every time, so the same descriptor gives a fresh
 * snapshot. On failure it closes the file, and the next attempt reopens it. Nothing is
 * synchronized, so concurrent calls on one instance would share the buffer and the descriptor.
 */
package gg.valsatra.tickwait.measure;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a thread's {@code schedstat} without reopening it on the steady-state path.
 *
 * <p>Two monotonic counters, in nanoseconds, in field order:
 * <ol>
 *   <li>{@code sum_exec_runtime} — time spent running on a CPU;</li>
 *   <li>{@code run_delay} — time spent waiting runnable.</li>
 * </ol>
 *
 * <p>The file is kept open and read into a fixed buffer, so reads don't allocate.
 */
public final class MainThreadStat implements AutoCloseable {

  private final String path;
  private final byte[] buf = new byte[128];
  private RandomAccessFile file;

  public MainThreadStat(String path) {
    this.path = path;
  }

  /** Fills {@code out[0..1]} with {@code [runTimeNs, runQueueNs]}; false on any failure. */
  public boolean read(long[] out) {
    // One retry, with the file reopened, absorbs a transient failure.
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        if (file == null) {
          file = new RandomAccessFile(path, "r");
        }
        file.seek(0);
        // One read of at most 128 bytes; anything beyond that is ignored, since only the first two
        // fields are parsed.
        int n = file.read(buf);
        if (n > 0 && parse(buf, n, out)) {
          return true;
        }
      } catch (IOException ignored) {
        // A vanished proc entry or transient truncation is an expected failure mode.
      }
      // Closing after a failure makes the retry open a new descriptor; after a second failure the
      // file stays closed until the next call.
      close();
    }
    return false;
  }

  /**
   * Parses the first two numeric fields. False when they are missing or anything other
   * than whitespace precedes them.
   */
  static boolean parse(byte[] b, int n, long[] out) {
    int field = 0;
    long value = 0;
    boolean inNumber = false;
    for (int i = 0; i < n && field < 2; i++) {
      byte c = b[i];
      if (c >= '0' && c <= '9') {
        // "123 45\n" fills out with [123, 45].
        value = value * 10 + (c - '0');
        inNumber = true;
      } else if (inNumber) {
        out[field++] = value;
        value = 0;
        inNumber = false;
      } else if (c != ' ' && c != '\t' && c != '\n') {
        return false;
      }
    }
    // Text that ends on a digit, such as "7 8" with n = 3, still records its last number.
    if (inNumber && field < 2) {
      out[field++] = value;
    }
    return field == 2;
  }

  @Override
  public void close() {
    if (file != null) {
      try {
        file.close();
      } catch (IOException ignored) {
        // Dropping a read descriptor has no correctness consequence.
      }
      file = null;
    }
  }
}
