/*
 * Splits a main-thread wait, in milliseconds, into four parts indexed by the constants. Throttling
 * is charged first, capped at the wait. Whatever remains is shared between the process's other
 * threads and CPU use outside the process, in proportion to their CPU time.
 */
package gg.valsatra.tickwait.measure;

import java.util.Arrays;

/**
 * Splits the main thread's wait into buckets.
 *
 * <ul>
 *   <li>{@link #CAP} — the part covered by cgroup CPU throttling.</li>
 *   <li>{@link #SELF} — the rest, in proportion to the process's other threads.</li>
 *   <li>{@link #OUTSIDE} — the rest, in proportion to CPU use outside the process.</li>
 *   <li>{@link #UNATTRIBUTED} — what could not be attributed.</li>
 * </ul>
 */
public final class Attribution {

  public static final int CAP = 0;
  public static final int SELF = 1;
  public static final int OUTSIDE = 2;
  public static final int UNATTRIBUTED = 3;

  private Attribution() {}

  /**
   * @return {@code [CAP, SELF, OUTSIDE, UNATTRIBUTED]} in ms, summing to the wait (negative
   * waits count as zero). Returns all-{@code NaN} only when the wait itself is unknown.
   */
  public static double[] split(double waitMs, double throttledMs,
      double otherThreadsMs, double foreignMs) {
    double[] out = new double[4];
    if (Double.isNaN(waitMs)) {
      Arrays.fill(out, Double.NaN);
      return out;
    }
    double wait = Math.max(0, waitMs);
    if (Double.isNaN(throttledMs)) {
      // No throttling figure: the whole wait is unattributed.
      out[UNATTRIBUTED] = wait;
      return out;
    }
    // Example: wait 10, throttled 4, others 3, foreign 1. That gives cap 4 and rest 6, SELF 6·3/4
    // = 4.5 and OUTSIDE 1.5.
    double cap = Math.min(wait, Math.max(0, throttledMs));
    double rest = wait - cap;
    out[CAP] = cap;
    if (Double.isNaN(otherThreadsMs) || Double.isNaN(foreignMs)) {
      // Without both CPU figures the residual cannot be split.
      out[UNATTRIBUTED] = rest;
      return out;
    }
    double others = Math.max(0, otherThreadsMs);
    double foreign = Math.max(0, foreignMs);
    // Both figures zero would divide by zero, so the rest stays unattributed.
    if (others + foreign <= 0) {
      out[UNATTRIBUTED] = rest;
      return out;
    }
    out[SELF] = rest * others / (others + foreign);
    // Taken as a difference, so the four parts add up to exactly the wait.
    out[OUTSIDE] = rest - out[SELF];
    return out;
  }
}
