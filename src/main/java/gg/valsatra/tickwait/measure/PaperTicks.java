/*
 * Adds up each tick's wall time and, when the schedstat reads succeed, the main thread's run time
 * and runqueue delay. It uses Paper's tick start and end events, which are found by reflection.
 * onStart and onEnd run on the main thread and share the start fields without locking. onEnd folds
 * each finished tick into cumulative counters under the lock, and read copies those counters out
 * for another thread.
 */
package gg.valsatra.tickwait.measure;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Brackets each tick between Paper's tick-start and tick-end events and reads the main
 * thread's schedstat inside them, so work and wait are counted per tick.
 *
 * <p>The events are looked up by name; when they are absent this path stays inactive.</p>
 */
public final class PaperTicks implements Listener {

  private static final String START =
      "com.destroystokyo.paper.event.server.ServerTickStartEvent";
  private static final String END =
      "com.destroystokyo.paper.event.server.ServerTickEndEvent";

  /** Slack allowed when work plus wait exceeds the tick's wall time. */
  private static final long SLACK_NS = 2_000_000L;

  /** Brackets longer than this (ten minutes) are dropped. */
  static final long MAX_TICK_NS = 10L * 60L * 1_000_000_000L;

  private final Object lock = new Object();
  private long ticks; // every bracketed tick
  private long tickNanos;
  private long schedTicks; // the subset that produced valid schedstat deltas
  private long workNanos;
  private long waitNanos;

  /** Written once at enable; read on the sampler thread. */
  private volatile boolean active;

  private MainThreadStat stat;

  /** Scratch for {@link MainThreadStat#read}, touched only by the tick thread. */
  private final long[] cur = new long[2];
  /**
   * -1 means no tick start is pending.
   */
  private long startNs = -1;
  private long startRuntime;
  private long startDelay;
  private boolean startRead;

  /**
   * Subscribes to the Paper tick events if they exist.
   *
   * @param schedstatPath the main thread's schedstat file; null keeps tick timing but
   *     no work/wait split
   * @return whether the subscription succeeded
   */
  public boolean register(Plugin plugin, Logger log, String schedstatPath) {
    try {
      Class<? extends Event> start = Class.forName(START).asSubclass(Event.class);
      Class<? extends Event> end = Class.forName(END).asSubclass(Event.class);
      // Created only after both event classes are found, so without Paper no file is opened.
      stat = schedstatPath == null ? null : new MainThreadStat(schedstatPath);

      PluginManager pm = Bukkit.getPluginManager();
      // LOWEST so our start reading precedes other listeners of the tick start.
      pm.registerEvent(start, this, EventPriority.LOWEST,
          (listener, event) -> { if (start.isInstance(event)) onStart(); }, plugin, false);
      // MONITOR runs after the other listeners of the tick end, so their work falls inside the
      // bracket.
      pm.registerEvent(end, this, EventPriority.MONITOR,
          (listener, event) -> { if (end.isInstance(event)) onEnd(); }, plugin, false);
      active = true;
    } catch (ClassNotFoundException e) {
      active = false; // not Paper
    } catch (RuntimeException e) {
      log.warning("Paper tick events unavailable: " + e);
      active = false;
    }
    return active;
  }

  void onStart() {
    // A failed read only disables the work/wait split for this tick; its wall time is still
    // counted.
    startRead = stat != null && stat.read(cur);
    if (startRead) {
      startRuntime = cur[0];
      startDelay = cur[1];
    }
    // Taken after the schedstat read, so the read's own cost is not charged to the tick.
    startNs = System.nanoTime();
  }

  void onEnd() {
    long end = System.nanoTime();
    if (startNs < 0) {
      return; // no matching start; drop the window
    }
    long wall = end - startNs;
    // Cleared so that a second end without a new start is dropped.
    startNs = -1;
    if (wall < 0 || wall > MAX_TICK_NS) {
      return; // implausible bracket
    }
    long work = -1;
    long wait = -1;
    // Only deltas that are non-negative and fit the wall time (plus slack) are kept.
    if (startRead && stat.read(cur)) {
      long w = cur[0] - startRuntime;
      long d = cur[1] - startDelay;
      if (w >= 0 && d >= 0 && w + d <= wall + SLACK_NS) {
        work = w;
        wait = d;
      }
    }
    // The lock lets read on the sampler thread copy all five counters from the same moment.
    synchronized (lock) {
      if (work >= 0) {
        workNanos += work;
        waitNanos += wait;
        schedTicks++;
      }
      tickNanos += wall;
      ticks++;
    }
  }

  /** Releases the schedstat file; counters remain readable. */
  public void close() {
    if (stat != null) {
      stat.close();
    }
  }

  /** Whether the event path is live. */
  public boolean active() {
    return active;
  }

  /**
   * Cumulative {@code [ticks, tickNs, schedTicks, workNs, waitNs]}.
   * {@code ticks}/{@code tickNs} cover every bracketed tick; {@code schedTicks}/
   * {@code workNs}/{@code waitNs} the subset with valid schedstat deltas. When inactive
   * the counts are 0 and the times {@code -1}.
   */
  public void read(long[] out) {
    // Times of -1 let callers tell "not measured" from a real zero.
    if (!active) {
      out[0] = 0;
      out[1] = -1;
      out[2] = 0;
      out[3] = -1;
      out[4] = -1;
      return;
    }
    synchronized (lock) {
      out[0] = ticks;
      out[1] = tickNanos;
      out[2] = schedTicks;
      out[3] = workNanos;
      out[4] = waitNanos;
    }
  }
}
